/*
 * Holds one permission name as a string constant.
 */
package com.smart.tools;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talritix.taxiuz.permission.C2D_MESSAGE";
    }
}
