// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk.msg.attachment.ImageAttachment): a picture;
// the thumbnail path is the local copy once it is downloaded.
package com.netease.nimlib.sdk.msg.attachment;

public class ImageAttachment extends FileAttachment {
    private String thumbPath;

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    @Override
    public void setPath(String path) {
        super.setPath(path);
        // The stand-in keeps no smaller copy: the full picture serves as its own thumbnail.
        thumbPath = path;
    }

    @Override
    protected FileAttachment newInstance() {
        return new ImageAttachment();
    }

    @Override
    public FileAttachment copyForReceiver() {
        ImageAttachment copy = (ImageAttachment) super.copyForReceiver();
        copy.thumbPath = null;
        return copy;
    }

    @Override
    protected void copyTo(FileAttachment other) {
        super.copyTo(other);
        ((ImageAttachment) other).thumbPath = thumbPath;
    }
}
