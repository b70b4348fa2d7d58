/*
 * Fades the panel out before hiding it, and keeps its visibility across saved instance state. A
 * request to hide a visible panel sets the animating flag and starts the fade instead of hiding.
 * When the fade ends, the listener calls setVisibility(GONE) again, which now reaches super and
 * clears the flag. Any other call in between also clears the flag, so showing the panel mid-fade
 * stops the listener from hiding it. Restored state is applied through super.setVisibility, so it
 * skips the fade.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reads an animation duration from its attributes, loads a fade animation
 * and hides itself once that animation has ended.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Fallback fade length in milliseconds, used when the layout gives no duration attribute.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeOut = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read settings from the attributes xml (index 0 is the duration)
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.SlidingPanel, 0, 0);
        duration = a.getInt(0, 300);
        a.recycle();

        // grab the fade out animation
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeOut.setDuration(duration);
        // hideListener is a field initializer, so it has already run before this constructor body
        // and is non-null here.
        fadeOut.setAnimationListener(hideListener);
    }

    @Override
    public void setVisibility(int visibility) {
        // A shown panel fades out first; the listener's own GONE then passes through.
        if (visibility == GONE && getVisibility() == VISIBLE && !animating) {
            // The flag is set before starting the fade so that onAnimationEnd can recognise its
            // own hide request.
            animating = true;
            startAnimation(fadeOut);
        } else {
            // Clearing the flag here means a show or hide issued during the fade cancels the
            // pending hide from the listener.
            animating = false;
            super.setVisibility(visibility);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state object produced by onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Calls super directly so a restored GONE panel is hidden at once rather than fading.
        super.setVisibility(savedState.visibility);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the write order in writeToParcel: parent fields first, then the
            // visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }

        /**
         * Parcel uses this to rebuild the state through the private Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Skips the hide if a later setVisibility call cleared the flag while the fade ran.
            if (animating) {
                SlidingPanel.this.setVisibility(GONE);
            }
        }
    };
}
