/*
 * A LinearLayout that the user can drag around inside its parent view by moving its x and y with
 * the finger, optionally snapping on release to one of six spots: left or right edge, at the top,
 * vertical center or bottom. The three touch methods share one gate: while a move belongs to a
 * gesture in progress, while dragging, while dragging is disabled, or when the touch lands on the
 * drag handle, events go to onTouchEvent instead of straight to the children. A release with no
 * drag, or a move past the threshold without the required long click, replays the saved down event
 * and the current one to the children. forwardingEvents then sends them the rest of that gesture.
 * Listeners hear drag start, move and end, and each snap.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Position is set through setX and setY, which need API 11 or above; the parent's size limits
 * where the view can go.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class DraggableLinearLayout extends LinearLayout {
    /**
     * Raw screen coordinates of the last ACTION_DOWN; a drag starts once either axis moves more
     * than dragThreshold away from them.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * When true, a move past the threshold starts a drag only if the long-click listener fired
     * first in the same gesture.
     */
    private boolean requireLongClick;

    private DragListener dragListener;
    private SnapChangedListener snapChangedListener;

    /**
     * True from the move that starts a drag until ACTION_UP; while true, every event passes the
     * gate in the touch methods.
     */
    private boolean dragging;

    /**
     * Raw pixels, set to 50 in init and compared separately on each axis, so a move of 51 px right
     * and 0 px down is enough.
     */
    private int dragThreshold;

    /**
     * Parent view that limits drag positions and defines snap positions; it is found lazily
     * because the parent is unknown at construction.
     */
    private View container;

    /**
     * Raw position at the previous drag step; each move shifts the view by the change since then,
     * not since the down.
     */
    private float lastX;
    private float lastY;

    /**
     * Optional limits, null meaning unset; leftBound and topBound are minimum x and y and
     * bottomBound is a maximum y, but rightBound is an inset from the parent's right edge, so with
     * a 500 px parent, a 100 px view and rightBound 20 the largest x is 380.
     */
    private Float leftBound;
    private Float topBound;
    private Float rightBound;
    private Float bottomBound;

    private boolean snapToTop;
    private boolean snapToBottom;

    /**
     * Set by the long-click listener and cleared on each down.
     */
    private boolean longClickReceived;
    /**
     * Cleared on each down; while false, a release without a drag replays the gesture to the
     * children.
     */
    private boolean longPressHandled;

    /**
     * True between ACTION_DOWN and ACTION_UP here.
     */
    private boolean touchInProgress;
    /**
     * True once a gesture has been handed to the children; later events of that gesture bypass the
     * drag logic until a new down.
     */
    private boolean forwardingEvents;
    /**
     * Copy of the last down, kept for replay; the previous copy is recycled when a new down
     * arrives.
     */
    private MotionEvent initialEvent;
    private View dragHandle;
    private boolean dragEnabled;

    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * The parent is only known after the view is attached, so it is looked up in a posted
     * runnable.
     */
    private void init() {
        dragThreshold = 50;
        post(new Runnable() {
            @Override
            public void run() {
                // A container already found by a touch or snap is kept.
                if (container == null && getParent() instanceof View) {
                    container = (View) getParent();
                }
            }
        });
    }

    /**
     * Turning this off later keeps any listener already set, but each down resets
     * long-clickability to this flag.
     */
    public void setRequireLongClick(boolean require) {
        this.requireLongClick = require;
        setLongClickable(require);

        if (requireLongClick) {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, and the flag lets the next move past
                    // the threshold start a drag.
                    longClickReceived = true;

                    return true;
                }
            });
        }
    }

    public void setOnDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnSnapChangedListener(SnapChangedListener listener) {
        this.snapChangedListener = listener;
    }

    /**
     * Compares the raw touch point with the view's rectangle on screen; a hidden view never
     * matches.
     */
    private boolean isTouchInside(MotionEvent me, View v) {
        boolean touchable = false;

        if (v.isShown()) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];

            float mx = me.getRawX();
            float my = me.getRawY();

            // Comparisons are strict, so with the view at screen x 100 and width 50, raw x 100 and
            // 150 count as outside and 101 to 149 inside.
            if (mx > x && mx < x + v.getWidth()
                    && my > y && my < y + v.getHeight()) {
                touchable = true;
            }
        }

        return touchable;
    }

    /**
     * When the gate holds, the event goes to onTouchEvent, or to the children through super if a
     * forwarded gesture is running. True is returned either way so the rest of the gesture keeps
     * coming here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        boolean handled;

        if ((touchInProgress && me.getAction() == MotionEvent.ACTION_MOVE) || dragging || !dragEnabled
                || (dragHandle != null && isTouchInside(me, dragHandle))) {
            if (forwardingEvents && me.getAction() != MotionEvent.ACTION_DOWN) {
                super.dispatchTouchEvent(me);
            } else {
                onTouchEvent(me);
            }
            handled = true;
        } else {
            handled = super.dispatchTouchEvent(me);
        }

        return handled;
    }

    /**
     * Only reached through super.dispatchTouchEvent; under the gate it keeps LinearLayout's
     * default, otherwise children are never intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled;
        if ((touchInProgress && ev.getAction() == MotionEvent.ACTION_MOVE)
                || dragging || !dragEnabled
                || (dragHandle != null && isTouchInside(ev, dragHandle))) {
            handled = super.onInterceptTouchEvent(ev);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Tracks the down, starts and performs the drag on moves, and on release either snaps or
     * replays the tap to the children.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean handled = false;

        if ((touchInProgress && me.getAction() == MotionEvent.ACTION_MOVE)
                || dragging || !dragEnabled
                || (dragHandle != null && isTouchInside(me, dragHandle))) {
            if (touchInProgress || me.getAction() != MotionEvent.ACTION_DOWN
                    || dragging || !dragEnabled
                    || (dragHandle != null && isTouchInside(me, dragHandle))) {

                // While forwarding, events are ignored here and false is returned. The replayed
                // down can come back through super.dispatchTouchEvent, so only a different down
                // ends forwarding and starts tracking again.
                if (forwardingEvents) {
                    if (me.getAction() == MotionEvent.ACTION_DOWN && (initialEvent == null || !me.equals(initialEvent))) {
                        forwardingEvents = false;
                    } else {
                        return handled;
                    }
                }

                // Throws IllegalStateException if the layout has no View parent, because the
                // limits and snap positions depend on one.
                if (container == null) {
                    if (getParent() instanceof View) {
                        container = (View) getParent();
                    } else {
                        throw new IllegalStateException("Draggable Linear Layout must have a parent view");
                    }
                }

                switch (me.getAction()) {
                    // Resets per-gesture flags and copies the event, since the system may reuse
                    // the object it passes after dispatch.
                    case MotionEvent.ACTION_DOWN:
                        longPressHandled = false;
                        longClickReceived = false;

                        // Restores long-clickability that a replay turned off during the previous
                        // gesture.
                        setLongClickable(requireLongClick);

                        touchDownX = me.getRawX();
                        touchDownY = me.getRawY();

                        lastX = touchDownX;
                        lastY = touchDownY;

                        touchInProgress = true;

                        if (initialEvent != null) {
                            initialEvent.recycle();
                        }
                        initialEvent = MotionEvent.obtain(me);

                        break;
                    // Ends the gesture. After a drag this snaps if snapping is on and then reports
                    // the end; with no drag the tap is replayed.
                    case MotionEvent.ACTION_UP:
                        touchInProgress = false;
                        if (dragging) {
                            dragging = false;

                            if (snapToTop || snapToBottom) {
                                boolean top = false;
                                boolean center = false;
                                boolean left = false;

                                // Estimates the view's top-left from the release point, centered
                                // on the finger horizontally with its bottom at the finger,
                                // clamped to the parent. With a 1000 px parent at left 0, a 200 px
                                // view and raw x 950: 950 - 100 = 850, min(850, 800) = 800, max(0,
                                // 800) = 800.
                                int childLeft = Math.min((int) me.getRawX() - getWidth() / 2, container.getWidth() - getWidth());
                                int childTop = Math.min((int) me.getRawY() - getHeight(), container.getHeight() - getHeight());
                                childLeft = Math.max(container.getLeft(), childLeft);
                                childTop = Math.max(container.getTop(), childTop);

                                int topEdge = container.getTop();
                                int bottomEdge = container.getBottom() - getHeight();
                                int leftEdge = container.getLeft();
                                int rightEdge = container.getRight() - getWidth();
                                // Picks top if snapping to the top and it is nearer than both
                                // bottom and center; otherwise center if snapping to the bottom
                                // and center beats bottom, or if top snapping is off; otherwise
                                // bottom. With top 0, bottom 800, center 400 and childTop 350, the
                                // distances are 350, 450 and 50, so center wins.
                                int centerVertical = (container.getHeight() / 2) - (getHeight() / 2);

                                // Check the vertical position first
                                if (snapToTop
                                        && Math.abs(childTop - topEdge) < Math.abs(childTop - bottomEdge)
                                        && Math.abs(childTop - topEdge) < Math.abs(childTop - centerVertical)) {
                                    top = true;
                                } else if ((snapToBottom && Math.abs(childTop - centerVertical) < Math.abs(childTop - bottomEdge))
                                        || !snapToTop) {
                                    // Snap to the vertical center
                                    center = true;
                                }

                                // Left or right?
                                if (Math.abs(childLeft - leftEdge) < Math.abs(childLeft - rightEdge)) {
                                    // On a tie the view goes right.
                                    left = true;
                                }

                                // Snap codes are 0 top left, 1 top right, 2 bottom left, 3 bottom
                                // right, 4 center left, 5 center right.
                                if (top && left) {
                                    snapTo(0, true);
                                } else if (center && left) {
                                    snapTo(4, true);
                                } else if (center) {
                                    snapTo(5, true);
                                } else if (top) {
                                    snapTo(1, true);
                                } else if (left) {
                                    snapTo(2, true);
                                } else {
                                    snapTo(3, true);
                                }
                            }

                            if (dragListener != null) {
                                dragListener.onDragEnd(this);
                            }
                        } else if (!longPressHandled) {
                            // Replays the saved down and this up to the children so a tap reaches
                            // them. Long-click is turned off for the replay until the next down
                            // restores it.
                            forwardingEvents = true;
                            setLongClickable(false);

                            if (initialEvent != null) {
                                super.dispatchTouchEvent(initialEvent);
                            }
                            super.dispatchTouchEvent(me);
                        }
                        break;
                    // Once a move passes the threshold, it either starts a drag or hands the
                    // gesture to the children.
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging && (Math.abs(me.getRawX() - touchDownX) > dragThreshold
                                || Math.abs(me.getRawY() - touchDownY) > dragThreshold)) {
                            // A drag needs an active touch and, if required, a received long
                            // click; onDragStart fires once, before any movement.
                            if (touchInProgress && (!requireLongClick || longClickReceived)) {
                                if (dragListener != null) {
                                    dragListener.onDragStart(this);
                                }

                                dragging = true;
                            } else if (initialEvent != null) {
                                // Replays the down and this move to the children; following moves
                                // reach them through the forwarding branch of dispatchTouchEvent.
                                forwardingEvents = true;
                                setLongClickable(false);
                                super.dispatchTouchEvent(initialEvent);
                                super.dispatchTouchEvent(me);
                            }
                        }

                        // Moves by the delta since the last step and clamps to the parent in its
                        // own coordinates, starting at 0.
                        if (dragging) {
                            float dx = (me.getRawX() - lastX);
                            float dy = (me.getRawY() - lastY);

                            lastY = me.getRawY();
                            lastX = me.getRawX();

                            // With a 500 px parent, a 100 px view, x 350 and dx +80: min(430, 400)
                            // = 400; rightBound 20 gives min(400, 380) = 380; max(0, 380) = 380.
                            float newX = Math.min(dx + getX(), container.getWidth() - getWidth());
                            newX = Math.max(0, rightBound != null ? Math.min(newX, container.getWidth() - getWidth() - rightBound) : newX);
                            newX = leftBound != null ? Math.max(newX, leftBound) : newX;

                            // Here the bottom bound is a maximum y itself, unlike the right bound.
                            float newY = Math.min(dy + getY(), container.getHeight() - getHeight());
                            newY = Math.max(0, bottomBound != null ? Math.min(newY, bottomBound) : newY);
                            newY = topBound != null ? Math.max(newY, topBound) : newY;

                            setX(newX);
                            setY(newY);

                            if (dragListener != null) {
                                dragListener.onDragMove(this);
                            }
                        }
                        break;
                }
                // super.onTouchEvent keeps LinearLayout's press and long-press handling, which is
                // what triggers the long-click listener.
                container.invalidate();
                super.onTouchEvent(me);
                handled = true;
            } else {
                handled = super.onTouchEvent(me);
            }
        } else {
            handled = super.onTouchEvent(me);
        }

        return handled;
    }

    /**
     * Takes a snap code from 0 to 5; other codes throw IllegalArgumentException from
     * moveToSnapPosition.
     */
    public void snapTo(final int snapPosition, final boolean animate) {
        if (container != null && getWidth() > 0 && getHeight() > 0) {
            moveToSnapPosition(snapPosition, animate);
        } else {
            // Before the parent is known or the view has a size the positions cannot be computed,
            // so the move is posted.
            post(new Runnable() {
                @Override
                public void run() {
                    moveToSnapPosition(snapPosition, animate);
                }
            });
        }
    }

    /**
     * Returns without moving if there is no parent at all.
     */
    private void moveToSnapPosition(int snapPosition, boolean animate) {
        if (container == null) {
            if (getParent() == null) {
                return;
            } else if (getParent() instanceof View) {
                container = (View) getParent();
            }
        }

        // With the parent at top 0, 1000 px high, and a 200 px view: bottom is 800 and vertical
        // center is 500 - 100 = 400.
        int posTop = container.getTop();
        int posBottom = container.getBottom() - getHeight();
        int posLeft = container.getLeft();
        int posRight = container.getRight() - getWidth();
        int posCenterVertical = (container.getHeight() / 2) - (getHeight() / 2);

        switch (snapPosition) {
            case 0: // top left
                break;
            case 1: // top right
                posLeft = posRight;
                break;
            case 2: // bottom left
                posTop = posBottom;
                break;
            case 3: // bottom right
                posLeft = posRight;
                posTop = posBottom;
                break;
            case 4: // center left
                posTop = posCenterVertical;
                break;
            case 5: // center right
                posLeft = posRight;
                posTop = posCenterVertical;
                break;
            default:
                throw new IllegalArgumentException("snapPos must be one of the constants declared in DraggableLinearLayout");
        }

        // animate() returns the view's one animator, so both calls set properties of the same run.
        if (animate) {
            animate().x(posLeft);
            animate().y(posTop);
        } else {
            setX(posLeft);
            setY(posTop);
        }
        invalidate();

        // The listener is told at once, before an animated move has finished.
        if (snapChangedListener != null) {
            snapChangedListener.onSnapPositionChanged(snapPosition);
        }
    }

    public void setLeftBound(float leftBound) {
        this.leftBound = leftBound;
    }

    public void setTopBound(float topBound) {
        this.topBound = topBound;
    }

    public void setBottomBound(float bottomBound) {
        this.bottomBound = bottomBound;
    }

    public void setRightBound(float rightBound) {
        this.rightBound = rightBound;
    }

    /**
     * Receives the snap code passed to snapTo.
     */
    public interface SnapChangedListener {
        void onSnapPositionChanged(int position);
    }

    /**
     * Called with this layout: start once per drag, move after each position update, end on
     * release after any snap begins.
     */
    public interface DragListener {
        void onDragStart(View v);

        void onDragEnd(View v);

        void onDragMove(View v);
    }
}
