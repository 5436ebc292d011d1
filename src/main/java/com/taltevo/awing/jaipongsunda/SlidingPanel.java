/*
 * A LinearLayout that reads its slide duration from the slideDuration layout attribute and loads a
 * fade animation once, when it is built. A listener sets the panel to GONE when an animation it is
 * attached to ends. SavedState writes a single visibility int after the superclass state in the
 * parcel.
 */
package com.taltevo.awing.jaipongsunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Replaced in the constructor by the slideDuration attribute value.
     */
    private int duration = 300;
    private boolean hidden = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrSet) {
        super(context, attrSet);


        TypedArray a = context.obtainStyledAttributes( attrSet,
            R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300, the same as the field default, when the slideDuration attribute is
        // not set.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray must not be read after recycle, so every attribute has to be read before
        // this line.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) { /* Ignored */ }

        @Override
        public final void onAnimationRepeat(Animation animation) { /* Ignored */ }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the hidden panel also gives up its space in the
            // layout.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        /**
         * Holds a View visibility constant, such as GONE.
         */
        int visibilityState;


        private SavedState(Parcel source) {
            super(source);
            // The read order must match writeToParcel: superclass state first, then this int.
            visibilityState = source.readInt();
        }

        /**
         * The framework uses this Parcelable CREATOR to rebuild the state when the view hierarchy
         * is restored.
         */
        public static final Creator<SavedState> CREATOR
            = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibilityState);
        }
    }
}
