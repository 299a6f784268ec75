package melmefen.xktitan.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Parent of the wheel views: every drawing child fills the whole group and draws in the order it
 * was added, so child and group touch coordinates coincide.
 */
public class BaseViewGroup extends FrameLayout {

    public BaseViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
