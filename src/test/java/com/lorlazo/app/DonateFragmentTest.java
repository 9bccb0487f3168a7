/*
 * Checks that the donate screen's preset tiles and its other-amount dialog both start ACTION_VIEW
 * on the donate URL, with the chosen amount as the amount query parameter.
 */
package com.lorlazo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlazo.app1180.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Preset tiles and the other-amount dialog open the donate URL with the amount. */
@RunWith(RobolectricTestRunner.class)
public class DonateFragmentTest {
    private MainActivity activity;
    private View root;

    /**
     * Each test starts on the donate screen. The looper is idled so the fragment transaction has
     * run before its view is taken.
     */
    @Before
    public void setUp() throws Exception {
        LinksTest.installHandlers();
        activity = AppStart.start();
        activity.openUrl("donate");
        shadowOf(activity.getMainLooper()).idle();
        root = activity.getCurrentFragment().getView();
    }

    @Test
    public void presetOpensTheUrlWithItsAmount() {
        // The tile's first child holds the label shown to the user. The label "$180" maps to
        // amount=180 in the URL.
        LinearLayout tile = root.findViewById(R.id.layout180);
        assertEquals("$180", ((TextView) tile.getChildAt(0)).getText().toString());
        tile.performClick();
        LinksTest.assertOpened(activity, Intent.ACTION_VIEW, "http://127.0.0.1:8180/donate?amount=180");
    }

    /**
     * Taps the other-amount tile, fills the newest AlertDialog's amount field, and presses the
     * positive button. It then idles so any work the button posts runs before the caller asserts.
     */
    private void otherAmount(String typed) {
        root.findViewById(R.id.layoutOtherAmount).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAmt)).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void otherAmountOpensTheUrlWithTheTypedAmount() {
        otherAmount("75");
        // The typed text "75" is passed through as amount=75.
        LinksTest.assertOpened(activity, Intent.ACTION_VIEW, "http://127.0.0.1:8180/donate?amount=75");
    }
}
