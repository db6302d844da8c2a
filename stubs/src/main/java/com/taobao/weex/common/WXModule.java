// Stand-in for Weex's module base class (com.taobao.weex, served by no registry): a module instance
// is made for one WXSDKInstance, which it reaches through mWXSDKInstance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
