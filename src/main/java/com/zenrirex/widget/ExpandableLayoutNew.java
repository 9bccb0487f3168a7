/*
 * The same header and content show-hide layout, but animation comes from a support-library
 * transition. setExpanded begins a delayed transition on animationParent, or on this layout if
 * none is set, then switches the content's visibility, and the transition animates the layout
 * change that follows. The first measure captures one or two children, takes the starting state
 * from the content's visibility and attaches the header's click listener; nothing is drawn before
 * it.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLayoutNew extends LinearLayout {
    private boolean initialized;
    private View headerView;
    private View contentView;
    private View.OnClickListener handleClickListener;

    private OnExpandListener listener;

    private boolean expanded = false;

    /**
     * Scene root of the transition; a larger root also animates other views that shift when the
     * content appears or disappears.
     */
    private ViewGroup animationParent;
    /**
     * Whether header clicks animate; true unless changed.
     */
    private boolean animateOnHandleClick = true;

    public ExpandableLayoutNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableLayoutNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        initialized = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (initialized) {
            super.onDraw(canvas);
        }
    }

    private void throwChildCountError() {
        throw new IllegalStateException("ExpandableLayout must have two children, the first is the header to expand and collapse. The second is the content");
    }

    /**
     * Only the first pass does work; throws IllegalStateException unless there are one or two
     * children, and with one child the content starts hidden.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!initialized) {
            if (getChildCount() != 1 && getChildCount() != 2) {
                throwChildCountError();
            }

            if (getChildCount() == 2) {
                headerView = getChildAt(0);

                contentView = getChildAt(1);

                expanded = contentView.getVisibility() == VISIBLE;

                if (handleClickListener == null) {
                    handleClickListener = new HeaderClickListener();
                }
                setHandleClickListener(handleClickListener);
            } else {
                headerView = null;

                contentView = getChildAt(0);
            }

            if (expanded) {
                contentView.setVisibility(VISIBLE);
            } else {
                contentView.setVisibility(GONE);
            }

            initialized = true;

            invalidate();
        }
    }

    public void setHandleClickListener(OnClickListener handleClickListener) {
        this.handleClickListener = handleClickListener;

        if (headerView != null) {
            headerView.setOnClickListener(handleClickListener);
        }
    }

    @SuppressLint("NewApi")
    public void setExpanded(boolean expanded, boolean shouldAnimate) {
        this.expanded = expanded;
        if (initialized) {
            if (shouldAnimate) {
                // Must come before the visibility change, because the transition records the
                // starting state here and animates what changes at the next layout.
                TransitionManager.beginDelayedTransition(animationParent == null ? this : animationParent, new ExpandTransition());
            }

            // The listener is told at once, before any transition runs.
            if (this.expanded) {
                contentView.setVisibility(VISIBLE);
            } else {
                contentView.setVisibility(GONE);
            }

            if (listener != null) {
                listener.onExpandChanged(this, expanded);
            }
        }
    }

    public void toggle(boolean shouldAnimate) {
        setExpanded(!expanded, shouldAnimate);
    }

    public OnExpandListener getExpandableLayoutListener() {
        return listener;
    }

    public void setExpandableLayoutListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public void setAnimationParent(ViewGroup animationParent) {
        this.animationParent = animationParent;
    }

    public void setAnimateOnHandleClick(boolean animateOnHandleClick) {
        this.animateOnHandleClick = animateOnHandleClick;
    }

    private class HeaderClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            toggle(animateOnHandleClick);
        }
    }

    public interface OnExpandListener {
        void onExpandChanged(ExpandableLayoutNew layout, boolean isExpanded);
    }

    /**
     * Transition used for each animated change.
     */
    private class ExpandTransition extends TransitionSet {

        ExpandTransition() {
            setup();
        }

        private void setup() {
            // All three run together: disappearing views fade out, bounds change, and appearing
            // views fade in.
            setOrdering(ORDERING_TOGETHER);
            addTransition(new Fade(Fade.OUT))
                    .addTransition(new ChangeBounds())
                    .addTransition(new Fade(Fade.IN));
        }
    }
}
