/*
 * Small static UI helpers for hiding the soft keyboard, showing a one-button alert dialog from
 * strings or string resource ids with a toast fallback, and tinting drawables. The shorter dialog
 * overloads pass a null click listener, so the button only dismisses the dialog.
 */
package com.zenrirex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

public class UiUtils {
    /**
     * Does nothing when no view has focus, since the window token comes from the focused view; any
     * exception is swallowed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception ignore) {
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    @Deprecated
    public static void showDialog(Context context, String title, String message, String yesBtn) {
        showDialog(context, title, message, yesBtn, null);
    }

    @SuppressWarnings({"deprecation", "unused"})
    @Deprecated
    public static void showDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener positiveClickListener) {
        // Each part is set only when it is given, so a null buttonText yields a dialog with no
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert;

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (buttonText != null) {
            builder.setPositiveButton(buttonText, positiveClickListener);
        }

        // If create or show throws, the text is shown as a toast instead; for example, title Error
        // and message Failed give Error: Failed: .
        try {
            alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            String msg = "";
            if (title != null) {
                msg = title + ": ";
            }
            if (message != null) {
                msg += message + ": ";
            }

            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings({"deprecation", "unused"})
    @Deprecated
    public static void showDialog(Context context, int title, int message, int yesBtn) {
        showDialog(context, title, message, yesBtn, null);
    }

    @SuppressWarnings({"deprecation", "unused"})
    @Deprecated
    public static void showDialog(Context context, int title, int message, int buttonText, DialogInterface.OnClickListener positiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A resource id of 0 or less means that part is left out.
        if (title > 0) {
            builder.setTitle(title);
        }
        if (message > 0) {
            builder.setMessage(message);
        }
        if (buttonText > 0) {
            builder.setPositiveButton(buttonText, positiveClickListener);
        }

        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            String msg = "";
            if (title > 0) {
                // Resource text is looked up only when the fallback toast is needed.
                msg = context.getString(title) + ": ";
            }
            if (message > 0) {
                msg += context.getString(message) + ": ";
            }

            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static Drawable tintDrawable(@NonNull Context context, @NonNull Drawable drawable, @ColorInt int color) {
        // The drawable is wrapped and mutated before tinting so the tint does not spread to other
        // drawables sharing its state; callers must use the returned drawable.
        Drawable newDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(newDrawable.mutate(), color);
        return newDrawable;
    }

    public static void tintImage(@NonNull Context context, @NonNull ImageView imageView, @ColorInt int color) {
        // Replaces the image with a tinted wrapper of its current drawable.
        imageView.setImageDrawable(tintDrawable(context, imageView.getDrawable(), color));
    }
}
