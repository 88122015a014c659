/*
 * Holds one permission name as a string constant, joined from two literals.
 */
package info.torsarex.torsarex;

public final class Manifest {

    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission" +
                ".INTERACT_ACROSS_USERS_FULL";
    }
}
