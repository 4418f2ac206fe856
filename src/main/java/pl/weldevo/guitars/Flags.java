/*
 * Reports whether the app is locked; isLocked returns false on every call.
 */
package pl.weldevo.guitars;

public class Flags {

    public static boolean isLocked() {
        return false;
    }

}
