/*
 * start() launches MainActivity twice in one run. The first launch records an Intent for
 * AyudaActivity, which is then built and shown. The second launch is shown itself, together with a
 * dialog if one is open. show() prints the texts of the visible views depth first and draws the
 * root view into a bitmap of its laid-out size, saved as a PNG; the NATIVE graphics mode is what
 * makes that drawing produce real pixels.
 */
package com.proyecto.malecalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command, not a test (surefire skips the name): mvn -q test -Dtest=StartApp.
 * Starts MainActivity as the launcher does, on a fresh install and again later, prints the
 * visible texts of each screen and writes a PNG of each under target/screens/. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the first launch posted, so the tutorial Intent has been recorded
        // when it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        Activity tutorial = Robolectric.buildActivity(AyudaActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        show("First start", tutorial, "first-start");

        // Built in the same test, so any state the first launch stored is still there for this
        // second start.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show("Later start", main, "later-start");
        // getLatestDialog is null when no dialog was ever shown, and isShowing skips one already
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("Later start, dialog on top", dialog.getWindow().getDecorView(), "later-start-dialog");
        }
    }

    private static void show(String title, Activity activity, String file) throws Exception {
        show(title + ": " + activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), file);
    }

    private static void show(String title, View root, String file) throws Exception {
        System.out.println("== " + title);
        printTexts(root);
        // The bitmap takes the root's laid-out size; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/screens/" + file + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   (picture: " + out + ")");
    }

    private static void printTexts(View view) {
        // A hidden or fully clipped view is skipped together with all of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
