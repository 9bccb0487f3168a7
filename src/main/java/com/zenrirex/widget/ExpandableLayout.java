/*
 * A LinearLayout that shows or hides its content child, with an optional header child above or
 * beside it that toggles it on click. The first measure captures the children, takes the starting
 * state from the content's visibility, records the content's natural height and attaches the
 * header's click listener. setExpanded either switches visibility at once, or scales the content
 * from its leading edge. On API 19 and above a vertical layout also sets the content's layout
 * height each frame, so the views after it move with it. VisibilityAnimatorListener shows the
 * content when an expansion starts and hides it when a collapse ends. Nothing is drawn before that
 * first measure.
 */
package com.zenrirex.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

@Deprecated
public class ExpandableLayout extends LinearLayout {
    /**
     * Set by the first onMeasure; before it, setExpanded only stores the flag and onDraw draws
     * nothing.
     */
    private boolean initialized;
    private View headerView;
    private View contentView;
    private View.OnClickListener handleClickListener;
    private HeightUpdateListener heightUpdateListener;

    private OnExpandListener listener;

    private boolean expanded = false;
    /**
     * Content's natural measured height, null until measured; the height animation scales it.
     */
    private Integer expandedHeight;
    private int contentLayoutHeight;

    /**
     * One instance is reused by every animation, so its cancelled flag concerns the latest run.
     */
    private VisibilityAnimatorListener animatorListener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        reset();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        reset();
    }

    private void reset() {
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
     * Requires one or two children and throws IllegalStateException otherwise; with one child
     * there is no header and the content starts collapsed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured first so the header's measured size is ready for measureContent.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!initialized) {
            if (getChildCount() != 1 && getChildCount() != 2) {
                throwChildCountError();
            }

            if (getChildCount() == 2) {
                headerView = getChildAt(0);

                contentView = getChildAt(1);

                // The content's visibility in the inflated layout decides the starting state.
                expanded = contentView.getVisibility() == VISIBLE;

                // A listener set earlier through setHandleClickListener is kept and attached to
                // the header here.
                if (handleClickListener == null) {
                    handleClickListener = new HandleClickListener();
                }
                setHandleClickListener(handleClickListener);
            } else {
                headerView = null;

                contentView = getChildAt(0);
            }

            // The content's own layout height, which the height animation overwrites for its run.
            contentLayoutHeight = contentView.getLayoutParams().height;

            // Shows the content and measures it at its own height to find the expanded height,
            // then sets visibility from the starting state.
            if (expandedHeight == null) {
                contentView.setVisibility(VISIBLE);

                measureContent(widthMeasureSpec, heightMeasureSpec);
                expandedHeight = contentView.getMeasuredHeight();
            }

            if (expanded) {
                contentView.setVisibility(VISIBLE);
            } else {
                contentView.setVisibility(GONE);
            }

            initialized = true;

            invalidate();
        } else {
            // Each later pass measures again so expandedHeight follows changes in the content.
            if (contentView != null) {
                measureContent(widthMeasureSpec, heightMeasureSpec);

                // A zero height keeps the previous value.
                if (contentView.getMeasuredHeight() > 0) {
                    expandedHeight = contentView.getMeasuredHeight();
                }
            }
        }
    }

    /**
     * Measures the content as this layout does, inside the padding and beside the header, but at
     * its own layout height rather than the one an animation has set.
     */
    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // A vertical layout with a 48 px header, 8 px top and bottom padding and no margins leaves
        // the height spec 64 px smaller than the parent's.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        boolean vertical = getOrientation() == VERTICAL;
        int header = headerView == null ? 0 : vertical ? headerView.getMeasuredHeight() : headerView.getMeasuredWidth();
        contentView.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight()
                        + lp.leftMargin + lp.rightMargin + (vertical ? 0 : header), lp.width),
                getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom()
                        + lp.topMargin + lp.bottomMargin + (vertical ? header : 0), contentLayoutHeight));
    }

    /**
     * May be called before the first measure; the listener is then stored and attached when the
     * header is found.
     */
    public void setHandleClickListener(OnClickListener handleClickListener) {
        this.handleClickListener = handleClickListener;

        if (headerView != null) {
            headerView.setOnClickListener(handleClickListener);
        }
    }

    /**
     * The listener is told when the change starts, not when an animation ends. Before the first
     * measure only the flag is stored, and with two children that measure sets it from the
     * content's visibility.
     */
    @SuppressLint("NewApi")
    public void setExpanded(boolean expanded, boolean shouldAnimate) {
        this.expanded = expanded;
        if (initialized) {
            // Below API 12 the change happens without animation.
            if (shouldAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                if (animatorListener == null) {
                    animatorListener = new VisibilityAnimatorListener();
                }

                if (heightUpdateListener == null) {
                    // The height is only updated during animations on API 19 and above
                    heightUpdateListener = new HeightUpdateListener();
                }

                // Expansion starts from scale 0 with the pivot at the left or top edge, so the
                // content grows away from the header.
                if (this.expanded) {
                    if (getOrientation() == HORIZONTAL) {
                        contentView.setScaleX(0f);

                        contentView.setPivotX(0);

                        contentView.animate().scaleX(1).setListener(animatorListener);
                    } else { // Vertical
                        contentView.setScaleY(0f);

                        contentView.setPivotY(0);

                        // setUpdateListener on the view animator needs API 19.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            contentView.animate().scaleY(1).setListener(animatorListener).setUpdateListener(heightUpdateListener);
                        } else {
                            contentView.animate().scaleY(1).setListener(animatorListener);
                        }
                    }
                } else {
                    if (getOrientation() == HORIZONTAL) {
                        contentView.setScaleX(1f);
                        contentView.setPivotX(0);

                        contentView.animate().scaleX(0).setListener(animatorListener);
                    } else { // Vertical
                        contentView.setScaleY(1f);

                        contentView.setPivotY(0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            contentView.animate().scaleY(0).setListener(animatorListener).setUpdateListener(heightUpdateListener);
                        } else {
                            contentView.animate().scaleY(0).setListener(animatorListener);
                        }
                    }
                }
            } else {
                // Stops a running animation so its end cannot undo this change.
                contentView.animate().cancel();
                if (this.expanded) {
                    // An animated collapse leaves the scale, and on API 19 and up the height, at 0.
                    contentView.setScaleX(1f);
                    contentView.setScaleY(1f);
                    contentView.getLayoutParams().height = contentLayoutHeight;
                    contentView.requestLayout();
                    contentView.setVisibility(VISIBLE);
                } else {
                    contentView.setVisibility(GONE);
                }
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

    /**
     * Header clicks always animate.
     */
    private class HandleClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            toggle(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (expandedHeight == null && contentView.getHeight() > 0) {
                expandedHeight = contentView.getHeight();
            }

            if (expandedHeight != null) {
                // If no height was measured, the first frame with a visible height supplies it.
                double newHeight = contentView.getScaleY() * expandedHeight;

                LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
                lp.height = (int) newHeight;

                contentView.setLayoutParams(lp);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class VisibilityAnimatorListener implements Animator.AnimatorListener {
        private boolean cancelled;

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
            if (expanded) {
                contentView.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A cancelled animation was replaced by the opposite one, which finishes the change.
            if (cancelled) {
                return;
            }
            if (!expanded) {
                contentView.setVisibility(GONE);
            } else {
                // The content's own height again, so the layout follows later changes in it.
                contentView.getLayoutParams().height = contentLayoutHeight;
                contentView.requestLayout();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Marks the run so its following end callback does nothing.
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Called with the new state after the layout's first measure.
     */
    public interface OnExpandListener {
        void onExpandChanged(ExpandableLayout layout, boolean isExpanded);
    }
}
