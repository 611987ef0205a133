/*
 * Holds the name string of the app's custom push-receive permission.
 */
package com.pelredor.neo;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.pelredor.neo.permission.MIPUSH_RECEIVE";
    }
}
