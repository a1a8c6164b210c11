/*
 * Checks choosing a person's photo on the edit screen: the storage permission request, the
 * chooser, and the crop screen (CropImage). It then checks the result in the ImageView, in the
 * Chicas row and in the people list. A generated PNG is served for a chosen Uri through
 * Robolectric's content resolver, so the picker result can point at it. The second test sets a
 * password and pauses and resumes the edit screen around each outside screen. It checks that the
 * lock pattern screen is not started while picking or cropping but is started when the screen is
 * left afterwards, and that the picked file stays on disk.
 */
package com.proyecto.malecalendar;

import static com.proyecto.malecalendar.People.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.*;

import eu.janmuller.android.simplecropimage.CropImage;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Before
    public void setUp() {
        reset();
    }

    /** A 600x400 PNG: a blue 400x400 square between two red 100-pixel bands. */
    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                // Columns 0–99 and 500–599 are red, and 100–499 are blue: a 400-pixel blue square
                // in the middle.
                image.setRGB(x, y, x < 100 || x >= 500 ? 0xFF0000 : 0x0000FF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Takes the crop screen that the edit screen started, presses OK and hands its result back. */
    private static void crop(Modificacion edit) {
        IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // Request code 2 is the crop; the chooser uses 1.
        assertEquals(2, crop.requestCode);
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        // The OK button is found by position in the crop layout, and its text is checked so a
        // changed layout fails here.
        Button ok = (Button) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // Hands the crop screen's real result back to the edit screen.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
    }

    @Test
    public void pickedImageIsCroppedToA300SquareShownAndSavedWithTheRow() throws Exception {
        person("Ana", "Rollo");
        final byte[] png = png();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier makes a new stream on each open, so every read starts at the first byte.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));

        // The controller is kept so the main screen can be paused and resumed later to reload the
        // list.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Modificacion edit = openEdit(mainController.get(), 0);

        // The photo asks for the storage permission first; once granted the picker opens.
        edit.findViewById(R.id.imagenChicaModif).performClick();
        String[] asked = shadowOf(edit).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app()).grantPermissions(asked);
        // Calls the permission callback directly with request code 1 and a grant.
        edit.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // The chooser wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());

        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(edit);

        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imagenChicaModif)).getDrawable()).getBitmap();
        // The 600x400 image comes out as 300x300. Blue corners show it was cut to the centred
        // 400x400 square and reduced; keeping a red band would make pixel (0,0) red.
        assertEquals("300x300", shown.getWidth() + "x" + shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(0, 0)); // the centred square, not the red bands
        assertEquals(Color.BLUE, shown.getPixel(299, 299));

        // Saving writes the cropped photo into the row.
        edit.findViewById(R.id.btnModif).performClick();
        Bitmap stored = photo("Ana");
        assertEquals("300x300", stored.getWidth() + "x" + stored.getHeight());

        // The pause and resume make the list show the new 300-pixel photo.
        mainController.pause().resume();
        ImageView row = list(mainController.get()).getChildAt(0).findViewById(R.id.imagenChica);
        assertEquals(300, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void lockWaitsWhilePickingAndCroppingAndThePickedFileStays() throws Exception {
        person("Ana", "Rollo");
        final byte[] png = png();
        // A real temporary file lets the test check afterwards that the flow left it in place.
        File file = File.createTempFile("picked", ".png");
        Files.write(file.toPath(), png);
        Uri picked = Uri.fromFile(file);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        ActivityController<Modificacion> c = editScreen(main(), 0);
        Modificacion edit = c.get();
        // The password is set only after the edit screen is open, so it applies when the screen is
        // left.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pass", "123").commit();

        // The permission screen covers the edit screen, then the picker opens with no lock on it.
        edit.findViewById(R.id.imagenChicaModif).performClick();
        // Paused as if the permission dialog covered the edit screen.
        c.pause();
        String[] asked = shadowOf(edit).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        edit.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Resumed after the grant, then paused again as the picker opens.
        c.resume().pause();
        // The latest start is the picker itself, with no lock after it.
        IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Resumed after the pick, then paused again as the crop screen opens.
        c.resume().pause();
        crop(edit);
        assertTrue("the picked photo is the user's own", file.exists());

        // Back from the crop, leaving the screen asks the pattern again.
        c.resume().pause();
        // Once the photo flow has ended, leaving the screen starts the lock pattern screen.
        IntentForResult lock = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.class.getName(), lock.intent.getComponent().getClassName());
        // Removes the temporary file.
        file.delete();
    }
}
