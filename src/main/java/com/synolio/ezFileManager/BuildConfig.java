package com.synolio.ezFileManager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
