package com.telsavia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
