package com.zenrirex.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;

/**
 * Preference that lets user pick a number in a dialog using a number picker.
 *
 */
public class NumberPickerDialogPreference extends DialogPreference {

    private NumberPicker picker;

    private int minValue;
    private int maxValue;
    private int value;
    private EditText editText;
    private boolean valueAsSummary;

    /**
     * Constructor.
     *
     * @param context The Context this is associated with.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    @SuppressWarnings("unused")
    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);
        try {
            // Min is applied before max while both are defaults, so setValue clamps against a max
            // of 0 at that point and the value stays 0 until later setters or restore raise it.
            setMinValue(typedArray.getInteger(R.styleable.NumberPickerDialogPreference_min, 0));
            setMaxValue(typedArray.getInteger(R.styleable.NumberPickerDialogPreference_android_max, 100));
        } finally {
            typedArray.recycle();
        }

        setDialogLayoutResource(R.layout.preference_number_picker_dialog);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int localValue = 0;
        // With neither a persisted value nor a default, the stored value is left untouched.
        if (restorePersistedValue || defaultValue != null) {
            try {
                String inputValue = restorePersistedValue ? getPersistedString("0") : (String) defaultValue;
                // Values are stored as strings; an unparsable one is reported and falls back to 0,
                // which setValue then clamps into range.
                localValue = Integer.valueOf(inputValue);
            } catch (Exception e) {
                Logger.reportException(e, true);
            }
            setValue(localValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView dialogMessageTextView = view.findViewById(R.id.text_dialog_message);
        if (TextUtils.isEmpty(getDialogMessage())) {
            dialogMessageTextView.setVisibility(View.GONE);
        } else {
            dialogMessageTextView.setText(getDialogMessage());
        }

        picker = view.findViewById(R.id.number_picker);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        // The picker shows the already clamped value, so it is never outside the min to max range
        // set just above.
        picker.setValue(value);
    }

    /**
     * Return the minimum allowed value.
     *
     * @return The minimum allowed value.
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * Set the minimum allowed value.
     *
     * @param minValue The minimum allowed value.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // If current value is less than min, update it
        setValue(Math.max(value, this.minValue));
    }

    /**
     * Return the maximum allowed value.
     *
     * @return The maximum allowed value.
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Set the maximum allowed value.
     *
     * @param maxValue The maximum allowed value.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // If current value is greater than max, update it
        setValue(Math.min(value, this.maxValue));
    }

    /**
     * Return the value displayed in the dialog.
     *
     * @return The value displayed in the dialog.
     */
    public int getValue() {
        return value;
    }

    /**
     * Updates the value displayed in the dialog.
     *
     * @param value The new value.
     */
    public void setValue(int value) {
        // Force value to fall into set range
        int newValue = Math.max(Math.min(value, maxValue), minValue);
        // An unchanged value is neither persisted nor notified, which avoids redundant writes and
        // summary refreshes.
        if (newValue != this.value) {
            this.value = newValue;
            persistString(Integer.toString(newValue));
            notifyChanged();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int value = 0;
            boolean inRange = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // clearFocus commits any number the user typed into the picker but has not
                // confirmed, so getValue() sees it.
                picker.clearFocus();
                value = picker.getValue();
            } else {
                try {
                    // Older platforms read from editText, which must already be set for this
                    // branch, and check the range by hand.
                    value = Integer.valueOf(editText.getText().toString());
                    if (value < minValue || value > maxValue) {
                        inRange = false;
                    }
                } catch (NumberFormatException e) {
                    inRange = false;
                }
                if (!inRange) {
                    UiUtils.showDialog(getContext(), null, String.format(getContext().getString(R.string.number_outside_limit), minValue, maxValue), getContext().getString(android.R.string.ok));
                }
            }
            // Make sure we have valid value and that it's okay to update
            if (inRange && callChangeListener(Integer.toString(value))) {
                setValue(value);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        SavedState myState = new SavedState(superState);
        myState.minValue = getMinValue();
        myState.maxValue = getMaxValue();
        myState.value = getValue();

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only exact SavedState instances are restored; anything else goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save our custom state
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // Bounds are restored before the value so the value is clamped against the saved range,
        // not the current one.
        setMinValue(myState.minValue);
        setMaxValue(myState.maxValue);
        setValue(myState.value);

        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        // Once the summary comes from the value it stays in that mode on later attaches, even
        // though a summary is now set.
        if (valueAsSummary || getSummary() == null) {
            // No summary has been set, or the value is already used as summary,
            // so show the value once attached to the hierarchy
            valueAsSummary = true;
            setSummary(Integer.toString(getValue()));
        }
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        if (valueAsSummary) {
            // The summary tracks the value only in value-as-summary mode, leaving a summary set in
            // XML alone.
            setSummary(Integer.toString(getValue()));
        }
    }

    /**
     * Generic save state object.
     */
    private static class SavedState extends Preference.BaseSavedState {

        int minValue;
        int maxValue;
        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);

            // The read order must match writeToParcel exactly: min, max, then value.
            minValue = source.readInt();
            maxValue = source.readInt();
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(value);
        }

        @SuppressWarnings({"unchecked", "MethodDoesntCallSuperMethod"})
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
