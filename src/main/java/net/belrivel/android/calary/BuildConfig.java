package net.belrivel.android.calary;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
