/*
 * Card view with a checked state that picks between two background colours and two text colours
 * for its first child, which is taken as the label. XML attributes give the colours and the
 * initial state. A click toggles the state, tells the public listener and then the group-facing
 * listener, and repaints. setOnClickListener is disabled, so clicks always go through this toggle.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

/**
 * Card with two colors, and optional text colors. Designed to be a button with two states.
 *
 */
public class ToggleCard extends CardView implements View.OnClickListener, Checkable {
	private int onBackgroundColor;
	private int offBackgroundColor;
	private int onTextColor;
	private int offTextColor;
	private TextView label;
	private OnToggleListener listener;
	/**
	 * Kept apart from listener, so setting one never replaces the other; ToggleCardGroup uses this
	 * one.
	 */
	private OnToggleListener checkedChangeWidgetListener;
	private boolean checked;

	public ToggleCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs);
		bindClickListener();
	}

	public ToggleCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(attrs);
		bindClickListener();
	}

	private void loadAttributes(AttributeSet attrs) {
		TypedArray attributeArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.ToggleCard);
		// 0 is the default when an attribute is missing, and refreshColors treats 0 as unset, so a
		// fully transparent colour cannot be chosen here.
		onBackgroundColor = attributeArray.getColor(R.styleable.ToggleCard_onColor, 0);
		offBackgroundColor = attributeArray.getColor(R.styleable.ToggleCard_offColor, 0);
		onTextColor = attributeArray.getColor(R.styleable.ToggleCard_onTextColor, 0);
		offTextColor = attributeArray.getColor(R.styleable.ToggleCard_offTextColor, 0);
		checked = attributeArray.getBoolean(R.styleable.ToggleCard_isChecked, false);
		attributeArray.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Colours are first applied here, once the label child exists.
		refreshColors();
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		setChecked(!this.checked);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Repaints but notifies no listener; only onClick does.
		refreshColors();
	}

	public int getOnBackgroundColor() {
		return onBackgroundColor;
	}

	public void setOnBackgroundColor(int onBackgroundColor) {
		this.onBackgroundColor = onBackgroundColor;
		refreshColors();
	}

	public int getOffBackgroundColor() {
		return offBackgroundColor;
	}

	public void setOffBackgroundColor(int offBackgroundColor) {
		this.offBackgroundColor = offBackgroundColor;
		refreshColors();
	}

	public int getOnTextColor() {
		return onTextColor;
	}

	public int getOffTextColor() {
		return offTextColor;
	}

	public void setOnTextColor(int onTextColor) {
		this.onTextColor = onTextColor;
		refreshColors();
	}

	public void setOffTextColor(int offTextColor) {
		this.offTextColor = offTextColor;
		refreshColors();
	}

	private TextView getTextView() {
		if (label == null) {
			// The first child is cast to TextView, so it must be one. A null result is not cached,
			// so later calls look again.
			label = (TextView) getChildAt(0);
		}
		return label;
	}

	public void setText(CharSequence text) {
		if (getTextView() != null) {
			getTextView().setText(text);
		}
	}

	private void refreshColors() {
		// Each pair is applied only when both of its colours are non-zero; otherwise that colour
		// is left as it is.
		if (onBackgroundColor != 0 && offBackgroundColor != 0) {
			setCardBackgroundColor(isChecked() ? onBackgroundColor : offBackgroundColor);
		}
		if (getTextView() != null) {
			if (onTextColor != 0 && offTextColor != 0) {
				getTextView().setTextColor(isChecked() ? onTextColor : offTextColor);
			}
		}
	}

	@Override
	public void setOnClickListener(@Nullable OnClickListener listener) {
		// Click handling is reserved for toggling; use setListener to react to clicks.
		throw new UnsupportedOperationException();
	}

	/**
	 * Registers through super because the override above throws.
	 */
	private void bindClickListener() {
		// Don't allow these to be updated.
		super.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		toggle();
		if (listener != null) {
			// Each listener reads checked at its own call, so the widget listener sees any change
			// the first listener made.
			listener.onToggled(this, checked);
		}
		if (checkedChangeWidgetListener != null) {
			checkedChangeWidgetListener.onToggled(this, checked);
		}
		// Repaints with whatever state the listeners left.
		refreshColors();
	}

	public OnToggleListener getListener() {
		return listener;
	}

	public void setListener(OnToggleListener listener) {
		this.listener = listener;
	}

	public void setOnCheckedChangeWidgetListener(OnToggleListener onCheckedChangeWidgetListener) {
		this.checkedChangeWidgetListener = onCheckedChangeWidgetListener;
	}

	public interface OnToggleListener {
		public void onToggled(ToggleCard widget, boolean isChecked);
	}

}
