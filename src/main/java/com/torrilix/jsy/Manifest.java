/*
 * Exposes one permission name as a string constant, nested in a holder class named permission.
 */
package com.torrilix.jsy;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.torrilix.jsy.permission.JPUSH_MESSAGE";
    }
}
