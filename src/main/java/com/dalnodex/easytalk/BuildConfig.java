package com.dalnodex.easytalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
