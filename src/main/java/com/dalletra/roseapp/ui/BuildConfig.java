package com.dalletra.roseapp.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
