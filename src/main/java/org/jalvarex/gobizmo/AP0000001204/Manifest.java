/*
 * Constant permission names: the app's own C2D_MESSAGE permission and the platform's status bar
 * permission.
 */
package org.jalvarex.gobizmo.AP0000001204;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.jalvarex.gobizmo.AP0000001204.permission.C2D_MESSAGE";
        public static final String STATUS_BAR_SERVICE="android.permission.STATUS_BAR_SERVICE";
    }
}
