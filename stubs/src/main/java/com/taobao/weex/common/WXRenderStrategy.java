// Stand-in for Weex's render strategy (com.taobao.weex, served by no registry).
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC, APPEND_ONCE
}
