/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.talnefen.daulet.s_camera;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.talnefen.daulet.s_camera.alpha.permission.C2D_MESSAGE";
    }
}
