// Stand-in for the Weex engine entry point (com.taobao.weex, served by no registry; the real engine
// runs page JavaScript in native code). It keeps the init configuration and the registered module
// classes, which WXSDKInstance instantiates when page code calls a module.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    private static Application application;
    private static InitConfig config;
    private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

    private WXSDKEngine() {
    }

    public static synchronized void initialize(Application app, InitConfig initConfig) {
        application = app;
        config = initConfig;
    }

    public static synchronized boolean isInitialized() {
        return application != null;
    }

    public static synchronized Application getApplication() {
        return application;
    }

    public static synchronized IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config == null ? null : config.getImgAdapter();
    }

    /**
     * Makes moduleClass callable from pages under moduleName (a later registration under the same
     * name replaces the earlier one). The class needs a public no-argument constructor.
     */
    public static synchronized boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass,
                                                      boolean global) throws WXException {
        if (moduleName == null || moduleName.isEmpty() || moduleClass == null) {
            throw new WXException("Invalid module: " + moduleName + " " + moduleClass);
        }
        try {
            moduleClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new WXException("Module " + moduleName + " has no public no-argument constructor");
        }
        modules.put(moduleName, moduleClass);
        return true;
    }

    static synchronized Class<? extends WXModule> getModuleClass(String moduleName) {
        return modules.get(moduleName);
    }
}
