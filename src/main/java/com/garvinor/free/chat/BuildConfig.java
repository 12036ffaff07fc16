package com.garvinor.free.chat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
