// Stand-in for the support library's DialogFragment: hands on to the platform
// android.app.DialogFragment (show(FragmentManager, String), dismiss()).
package android.support.v4.app;

/**
 * Extends the platform DialogFragment, unlike the support library's, which extends the support
 * Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
}
