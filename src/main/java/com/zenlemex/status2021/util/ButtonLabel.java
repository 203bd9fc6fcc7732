package com.zenlemex.status2021.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.google.android.material.textview.MaterialTextView;

/**
 * The word of an image-only button, shown on it or beside it. android:labelFor names the button:
 * the word is shown only while the button is, and a tap on the word taps the button.
 */
public class ButtonLabel extends MaterialTextView implements ViewTreeObserver.OnPreDrawListener {

    public ButtonLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            View button = button();
            if (button != null) {
                button.performClick();
            }
        });
    }

    // The nearest view with the labelFor id, so each row of a list finds its own button
    private View button() {
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            View found = ((View) parent).findViewById(getLabelFor());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        View button = button();
        int visibility = button == null || button.getVisibility() == VISIBLE ? VISIBLE : GONE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
            return false;
        }
        return true;
    }
}
