/*
 * A FrameLayout that hides the soft keyboard when the user touches outside the focused text field.
 * Each ACTION_DOWN is checked in onInterceptTouchEvent, but the gesture is never taken from the
 * children. If focus is in an EditText and the touch is outside it, a check runs 100 ms later:
 * unless focus moved to another EditText, it hides the keyboard and clears the focus, or pulls it
 * to this layout. If focus is not in an EditText, the keyboard is hidden at once. Presses on the
 * layout itself also hide the keyboard.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class HideKeyboardFrameLayout extends FrameLayout {
    private Handler handler;

    public HideKeyboardFrameLayout(@NonNull Context context) {
        super(context);

        init();
    }

    public HideKeyboardFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public HideKeyboardFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HideKeyboardFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        // Focusable in touch mode so requestFocus in the delayed check can pull focus off a text
        // field.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Clickable so touches on empty parts of the layout land here and call setPressed.
        setClickable(true);

        // Bound to the looper of the constructing thread, so posted checks run there.
        handler = new Handler();
    }

    /**
     * Hides the keyboard on press; super is not called, so this layout never shows a pressed
     * state.
     */
    @Override
    public void setPressed(boolean pressed) {
        if (pressed) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focus;

            // The search starts at the root so a focused field anywhere in the window counts, not
            // only inside this layout.
            if (getRootView() != null) {
                focus = getRootView().findFocus();
            } else {
                focus = findFocus();
            }

            // findFocus returns the deepest focused view, so this is the field being typed in.
            if (focus != null && focus instanceof EditText) {
                if (!isTouchInside(ev, focus)) {
                    final View oldFocus = focus;

                    // The 100 ms delay lets the touch finish and focus move before deciding.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View newFocus = findFocus();
                            // This search starts at this layout. The keyboard is hidden if no view
                            // here has focus, if focus stayed on the old field, or if it moved to
                            // a view that is not an EditText.
                            if (newFocus == null || newFocus.equals(oldFocus) || !(newFocus instanceof EditText)) {
                                InputMethodManager inputManager = (InputMethodManager) oldFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputManager != null) {
                                    inputManager.hideSoftInputFromWindow(oldFocus.getWindowToken(), 0);
                                }

                                // Clears the remaining focus, or otherwise takes focus so the old
                                // field loses it.
                                if (newFocus != null) {
                                    newFocus.clearFocus();
                                } else {
                                    requestFocus();
                                }
                            }
                        }
                    }, 100);
                }
            } else {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }

        // Always false, so children receive every gesture.
        return false;
    }

    private boolean isTouchInside(MotionEvent ev, View view) {
        return containsPoint(ev.getRawX(), ev.getRawY(), view);
    }

    /**
     * True when the raw screen point lies inside the view's hit rectangle.
     */
    private boolean containsPoint(float x, float y, View view) {
        boolean inside = true;
        Rect rect = new Rect();
        int[] screenLocation = new int[2];

        view.getHitRect(rect);

        view.getLocationOnScreen(screenLocation);

        // The hit rectangle is in parent coordinates, so it is moved by the difference between
        // screen position and left and top. A view at left 10, top 20 that sits at screen (110,
        // 220) is moved by (100, 200).
        rect.offset(screenLocation[0] - view.getLeft(), screenLocation[1] - view.getTop());

        if (rect.contains((int) x, (int) y)) {
            screenLocation[0] = (int) (x - screenLocation[0]);
            screenLocation[1] = (int) (y - screenLocation[1]);
        } else {
            inside = false;
        }

        return inside;
    }
}
