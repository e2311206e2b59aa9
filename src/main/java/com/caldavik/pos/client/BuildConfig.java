package com.caldavik.pos.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
