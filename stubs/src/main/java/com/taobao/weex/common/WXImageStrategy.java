// Stand-in for Weex's per-image load options (com.taobao.weex, served by no registry), passed to the
// image adapter.
package com.taobao.weex.common;

public class WXImageStrategy {
    public boolean isClipping;
    public boolean isSharpen;
    public String placeHolder;
}
