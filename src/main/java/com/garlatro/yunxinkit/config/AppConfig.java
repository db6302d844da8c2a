package com.garlatro.yunxinkit.config;

/**
 * Build configuration passed to YunXinManager.init; the kit does not read it.
 */
public enum AppConfig {
    RELEASE
}
