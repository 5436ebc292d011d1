/*
 * An ImageView that tints its image with a ColorStateList, applied as a color filter. The filter
 * color is picked from the list by the view's current drawable state. The list comes from the tint
 * attribute or from setTintList, and it is reapplied whenever the drawable state changes.
 */
package com.taltevo.awing.jaipongsunda;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView{

    private ColorStateList tintList = null;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;



    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList == null) return;
        // getColorForState returns 0 when no state in the list matches.
        int color = tintList.getColorForState(getDrawableState(), 0);
        setColorFilter(color, tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without a context no attributes are read, and the view stays untinted.
        if(context == null) {
            return;
        }
        try {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                context, attrs,
                R.styleable.TintableImageView,
                defStyleAttr, 0
            );
            int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            // A resource reference is resolved through AppCompatResources; otherwise an inline
            // color is read, which is null if the attribute is absent.
            if (tintId != 0) {
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
            } else {
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            }
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) { /* Ignored */ }
    }


    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;

        if(tintList != null)
        {
            super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
            invalidate();
        }
        else {
            // A null list removes any filter that was applied before.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can change color with the drawable state, so for any other list
        // there is nothing to recompute.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
