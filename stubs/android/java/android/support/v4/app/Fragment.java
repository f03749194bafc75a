/*
 * Stand-in for the support library's Fragment (not served by Maven Central). AndPermission 2.0.0-rc12
 * declares a with(android.support.v4.app.Fragment) overload, and javac must load this type to resolve
 * the app's AndPermission.with(Context) calls. Nothing uses the overload.
 */
package android.support.v4.app;

public class Fragment {
}
