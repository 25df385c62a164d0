package org.jalvarex.gobizmo.AP0000001204;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
