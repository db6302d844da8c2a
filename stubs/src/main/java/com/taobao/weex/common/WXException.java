// Stand-in for Weex's checked exception (com.taobao.weex, served by no registry), thrown when a
// module cannot be registered.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
