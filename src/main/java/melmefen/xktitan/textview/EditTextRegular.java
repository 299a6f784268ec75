/*
 * Single-line text field whose inflation constructor sets the text colour to white and loads a
 * regular-weight typeface from the app's assets folder each time a view is built.
 */
package melmefen.xktitan.textview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for regular font.
 */
public class EditTextRegular extends EditText {

    public EditTextRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.parseColor("#FFFFFF"));
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        setSingleLine(true);
    }
}
