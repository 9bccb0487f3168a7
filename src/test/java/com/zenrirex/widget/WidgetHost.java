package com.zenrirex.widget;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** A plain activity whose content is a FrameLayout, for the widget tests to lay their views in. */
public abstract class WidgetHost {
    protected Activity activity;
    protected FrameLayout root;

    @Before
    public void setUp() {
        // A fresh activity for each test; setup() takes it through create, start and resume, so
        // views added to root are attached and laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    protected <T extends View> T show(T view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }
}
