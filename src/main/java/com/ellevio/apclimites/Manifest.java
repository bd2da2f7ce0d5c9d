/*
 * Declares the string name of this package's C2D_MESSAGE permission as a constant.
 */
package com.ellevio.apclimites;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ellevio.apclimites.permission.C2D_MESSAGE";
    }
}
