package com.obbetix.tongshijian.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
