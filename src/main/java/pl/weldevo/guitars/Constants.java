/*
 * Holds one shared default user name for the package.
 */
package pl.weldevo.guitars;

@SuppressWarnings("SameReturnValue")
class Constants
{
    public static String defaultName = "example_user";
}
