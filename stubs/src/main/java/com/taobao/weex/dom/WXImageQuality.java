// Stand-in for Weex's image quality levels (com.taobao.weex, served by no registry), passed to the
// image adapter.
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL, LOW, NORMAL, HIGH, AUTO
}
