/*
 * Tints an ImageView by applying a ColorStateList as a color filter. The list is read from the
 * tint attribute at construction. The color for the current drawable state is combined with
 * tintMode, which defaults to SRC_IN. The filter is reapplied on every drawable state change when
 * the list is stateful. setTintList replaces both the list and the mode, and clears the filter
 * when given null.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that applies a tint color state list as a color filter,
 * updating it whenever the drawable state changes.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);


        initFromAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFromAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null)
            this.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // load the styled attributes and set their properties
        try {
            if (context != null) {
                TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context,
                        attrs, ResourceIds.Styleables.TintableImageView, defStyle, 0);

                // index 0 is the tint attribute
                int tintId = arr.getResourceId(0, 0);
                if (tintId != 0)
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                else
                    tintList = arr.getColorStateList(0);

                arr.recycle();

                // then apply the tint
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // do nothing
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        // A null list clears any filter left from an earlier tint.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // on state change, reassign tint
        if (this.tintList != null && tintList.isStateful())
            applyTint();
    }
}
