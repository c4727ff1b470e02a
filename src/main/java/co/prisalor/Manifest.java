/*
 * Declares a nested constant holding this package's C2D_MESSAGE permission name.
 */
package co.prisalor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.prisalor.permission.C2D_MESSAGE";
    }
}
