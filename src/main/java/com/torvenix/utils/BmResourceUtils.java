/*
 * Loads a class through a plug-in package's own class loader. A missing package, loader or class
 * all become null, so callers check a single value.
 */
package com.torvenix.utils;

import com.torvenix.dynamicload.internal.DLPluginPackage;

/**
 * 插件资源、类读取
 */
public class BmResourceUtils {

    /** 插件包中的类，包不存在或类不存在时返回 null */
    public static Class<?> getClass(DLPluginPackage pluginPackage, String className) {
        if (pluginPackage == null || pluginPackage.classLoader == null) {
            return null;
        }
        try {
            return pluginPackage.classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
