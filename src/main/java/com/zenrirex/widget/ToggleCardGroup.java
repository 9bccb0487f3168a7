package com.zenrirex.widget;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Group for ToggleCards, enforces mutual exclusiveness
 *
 */
public class ToggleCardGroup extends LinearLayout {
	private int checkedId = View.NO_ID;
	/**
	 * This guard stops child toggle callbacks from running again while the group is changing
	 * children itself.
	 */
	private boolean inCheckedUpdate = false;
	private OnCheckedChangeListener checkedChangeListener;
	private ToggleCard.OnToggleListener childToggleListener;
	private HierarchyChangeForwarder hierarchyListener;
	private boolean allowReselectBlank;

	public ToggleCardGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	private void initListeners() {
		childToggleListener = new ChildToggleListener();
		hierarchyListener = new HierarchyChangeForwarder();
		// The group's own listener is installed through super, because the override below only
		// stores a delegate.
		super.setOnHierarchyChangeListener(hierarchyListener);
	}

	@Override
	public void setOnHierarchyChangeListener(
			OnHierarchyChangeListener onHierarchyChangeListener) {
		// the group keeps its own listener and forwards to the given one
		hierarchyListener.delegate = onHierarchyChangeListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// checks the appropriate toggle card as requested in the XML file
		if (checkedId != View.NO_ID) {
			inCheckedUpdate = true;
			setChildChecked(checkedId, true);
			inCheckedUpdate = false;
			// Notify listeners States
			setCheckedId(checkedId);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof ToggleCard) {
			final ToggleCard childWidget = (ToggleCard) child;
			if (childWidget.isChecked()) {
				inCheckedUpdate = true;
				if (checkedId != View.NO_ID) {
					// Uncheck the last checked toggle card
					setChildChecked(checkedId, false);
				}
				inCheckedUpdate = false;
				// The last checked child added wins, and any earlier checked child is unchecked.
				setCheckedId(childWidget.getId());
			}
		}
		super.addView(child, index, params);
	}

	public void check(@IdRes int id) {
		// Edge case, unselecting already checked.
		// Check to clear, or allow fake a check
		if (id == View.NO_ID || id != checkedId) {
			// Uncheck the last checked toggle card
			if (checkedId != View.NO_ID) {
				setChildChecked(checkedId, false);
			}
			// Check the new one
			if (id != View.NO_ID) {
				setChildChecked(id, true);
			}
			setCheckedId(id);
		}
		else {
			// Fake a check
			setChildChecked(id, true);
		}
	}

	private void setCheckedId(@IdRes int id) {
		checkedId = id;
		if (checkedChangeListener != null) {
			checkedChangeListener.onCheckedChanged(this, checkedId);
		}
	}

	private void setChildChecked(int id, boolean isChecked) {
		final View child = findViewById(id);
		// The lookup is recursive, so a matching id in a nested view can be changed too.
		if (child != null && (child instanceof ToggleCard)) {
			((ToggleCard) child).setChecked(isChecked);
		}
	}

	@IdRes
	public int getCheckedId() {
		return checkedId;
	}

	public void clearChecked() {
		// We are checking to blank, unselect last checked card
		check(View.NO_ID);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.checkedChangeListener = listener;
	}

	public boolean getAllowReselectBlank() {
		return allowReselectBlank;
	}

	public void setAllowReselectBlank(boolean allowReselectBlank) {
		this.allowReselectBlank = allowReselectBlank;
	}

	private class HierarchyChangeForwarder implements OnHierarchyChangeListener {

		private OnHierarchyChangeListener delegate;

		@Override
		public void onChildViewAdded(View parent, View child) {
			if (parent == ToggleCardGroup.this && (child instanceof ToggleCard)) {
				if (child.getId() == View.NO_ID) {
					// Ids are how the group tracks selection, so a card without an id is rejected
					// when added.
					throw new IllegalStateException("ToggleCardGroup requires views to have ids");
				}
				((ToggleCard) child).setOnCheckedChangeWidgetListener(childToggleListener);
			}
			if (delegate != null) {
				delegate.onChildViewAdded(parent, child);
			}
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
			if (parent == ToggleCardGroup.this && (child instanceof ToggleCard)) {
				((ToggleCard) child).setOnCheckedChangeWidgetListener(null);
				if (child.getId() == checkedId) {
					setCheckedId(View.NO_ID);
				}
			}
			if (delegate != null) {
				delegate.onChildViewRemoved(parent, child);
			}
		}

	}

	public interface OnCheckedChangeListener {

		public void onCheckedChanged(ToggleCardGroup group, @IdRes int checkedId);

	}

	/**
	 * Listens to the child cards to keep the group's checked state
	 *
	 */
	private class ChildToggleListener implements ToggleCard.OnToggleListener {

		@Override
		public void onToggled(ToggleCard widget, boolean isChecked) {
			if (!inCheckedUpdate) {
				// Unchecking the previous card fires its own toggle callback, and the guard keeps
				// that callback from being treated as user input.
				inCheckedUpdate = true;
				final int newId = widget.getId();
				if (checkedId != View.NO_ID) {
					// Uncheck lastChecked if there was one
					if (newId != checkedId) {
						setChildChecked(checkedId, false);
					}
				}
				inCheckedUpdate = false;
				if (isChecked) {
					setCheckedId(newId);
				}
				else {
					// Tapping the selected card clears the group only when blank selection is
					// allowed. Otherwise the card is forced back to checked.
					if (getAllowReselectBlank()) {
						clearChecked();
					}
					else {
						// Just set the card this way
						setCheckedId(newId);
						setChildChecked(newId, true);
					}
				}
			}
		}
	}
}
