/*
 * Check box whose button image switches between a checked and an unchecked login drawable, both
 * tinted with the color filter from LoginForm. Each constructor fetches that filter and then calls
 * setChecked again, which loads and tints the drawables once and picks one for the current state.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.lib.R;

public class LoginCheckBoxEx extends CheckBox {

    /**
     * Loaded and tinted lazily on the first setChecked that has a filter, then reused for every
     * later state change.
     */
    Drawable mChecked;
    Drawable mUnchecked;
    LightingColorFilter mFiler = null;

    public LoginCheckBoxEx(Context context) {
        super(context);
        mFiler = LoginForm.getLoginColorFilter(context);
        // The plain constructor starts unchecked; the attribute constructors pass isChecked() so
        // the state from the layout is kept while the drawable is applied.
        setChecked(false);
    }

    public LoginCheckBoxEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFiler = LoginForm.getLoginColorFilter(context);
        setChecked(isChecked());
    }

    public LoginCheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFiler = LoginForm.getLoginColorFilter(context);
        setChecked(isChecked());
    }

    /**
     * CompoundButton's constructor can call setChecked before mFiler is assigned. The null check
     * skips tinting then, and each constructor calls setChecked again (with the state the layout
     * gave) to apply the drawables.
     */
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (mFiler == null)
            return;

        if (mChecked == null) {
            mChecked = getContext().getResources().getDrawable(R.drawable.logincheck_on);
            mChecked.setColorFilter(mFiler);
        }
        if (mUnchecked == null) {
            mUnchecked = getContext().getResources().getDrawable(R.drawable.logincheck_off);
            mUnchecked.setColorFilter(mFiler);
        }

        if (isChecked()) {
            setButtonDrawable(mChecked);
        } else {
            setButtonDrawable(mUnchecked);
        }
    }

}
