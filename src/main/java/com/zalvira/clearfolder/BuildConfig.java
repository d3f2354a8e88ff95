package com.zalvira.clearfolder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
