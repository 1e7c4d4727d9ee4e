/*
 * Exposes the package's C2D_MESSAGE permission name as a static string constant.
 */
package com.veldeza.pmarket3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.veldeza.pmarket3.permission.C2D_MESSAGE";
    }
}
