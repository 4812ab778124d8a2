// Stand-in for ConstraintLayout: a plain RelativeLayout (children are placed with RelativeLayout
// rules; constraint attributes are not read).
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Lacks the library's three-argument style constructor.
 */
public class ConstraintLayout extends RelativeLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
