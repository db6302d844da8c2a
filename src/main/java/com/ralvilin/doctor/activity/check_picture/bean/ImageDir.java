/*
 * Holds one picture folder for the folder list: its path, display name, cover picture and picture
 * count. Setting the path also derives the name, so a later setName call overrides that name.
 */
package com.ralvilin.doctor.activity.check_picture.bean;

public class ImageDir {
    /**
     * 图片的文件夹路径
     */
    private String path;

    /**
     * 第一张图片
     */
    private String cover;

    /**
     * 文件夹的名称
     */
    private String name;

    /**
     * 文件夹中图片数量
     */
    private int count;

    public String getPath() {
        return path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The name is the tail from the last '/' inclusive, e.g. "/sdcard/DCIM" gives "/DCIM"; the
     * path must be non-null and contain '/', or substring(-1) throws.
     */
    public void setPath(String path) {
        this.path = path;

        int lastIndexOf = this.path.lastIndexOf("/");
        this.name = this.path.substring(lastIndexOf);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }
}
