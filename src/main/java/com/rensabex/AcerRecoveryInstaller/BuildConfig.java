package com.rensabex.AcerRecoveryInstaller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
