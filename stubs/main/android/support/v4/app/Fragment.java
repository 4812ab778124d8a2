// Stand-in for the support library's Fragment: hands on to the platform android.app.Fragment.
package android.support.v4.app;

/**
 * Extends the platform Fragment, unlike the support library's Fragment.
 */
public class Fragment extends android.app.Fragment {
}
