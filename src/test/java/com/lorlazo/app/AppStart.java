package com.lorlazo.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrirex.siddurlib.sync.ApiRequest;
import com.zenrirex.siddurlib.sync.ServerSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): the stand-in server, then MyApplication and MainActivity under
 * Robolectric as Android starts them. Prints the title and the texts on screen and writes
 * target/app-start.png. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the launcher activity and waits until the site data has been shown. */
    public static MainActivity start() throws Exception {
        StandInServer.start(StandInServer.PORT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup takes the activity through to resumed. The site data arrives later, through the
        // main looper.
        waitFor(() -> activity.siteData != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, for about ten seconds at most; it must hold then. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms make the ten seconds.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            // Idling runs the callbacks posted to the main looper; without it, the condition could
            // never change.
            idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(condition.call());
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert dialog on screen, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** A new account at the stand-in account server, registered as the app registers; returns its token. */
    public static String register(MainActivity activity, String email, String password) throws Exception {
        // A one-slot array, because the lambda can only assign through an effectively final
        // variable.
        ApiRequest.ApiResponse[] answer = new ApiRequest.ApiResponse[1];
        ServerSync.registerUser(activity, email, password, response -> answer[0] = response);
        waitFor(() -> answer[0] != null);
        assertFalse(answer[0].hasError());
        // optString gives an empty string when the data holds no token.
        return answer[0].getDataObject().optString("token");
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Measured and laid out by hand at 480 by 800, the size of the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when Maven runs
        // the test.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/app-start.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
