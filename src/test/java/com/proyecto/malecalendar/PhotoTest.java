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
import android.view.ViewGroup;
import android.widget.*;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
                image.setRGB(x, y, x < 100 || x >= 500 ? 0xFF0000 : 0x0000FF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void pickedImageIsCroppedToA300SquareShownAndSavedWithTheRow() throws Exception {
        person("Ana", "Rollo");
        final byte[] png = png();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Modificacion edit = openEdit(mainController.get(), 0);

        // The photo asks for the storage permission first; once granted the picker opens.
        edit.findViewById(R.id.imagenChicaModif).performClick();
        String[] asked = shadowOf(edit).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app()).grantPermissions(asked);
        edit.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());

        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(2, crop.requestCode);
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        Button ok = (Button) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imagenChicaModif)).getDrawable()).getBitmap();
        assertEquals("300x300", shown.getWidth() + "x" + shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(0, 0)); // the centred square, not the red bands
        assertEquals(Color.BLUE, shown.getPixel(299, 299));

        edit.findViewById(R.id.btnModif).performClick();
        Bitmap stored = photo("Ana");
        assertEquals("300x300", stored.getWidth() + "x" + stored.getHeight());

        mainController.pause().resume();
        ImageView row = list(mainController.get()).getChildAt(0).findViewById(R.id.imagenChica);
        assertEquals(300, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
    }
}
