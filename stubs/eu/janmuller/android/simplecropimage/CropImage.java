package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * A small working replacement for the crop library's screen. It loads the image named by the
 * "image-uri" extra (a String), takes the largest centred area of aspectX:aspectY, scales it to
 * outputX x outputY and shows it with "OK" / "Cancelar". OK returns RESULT_OK with the bitmap in
 * the "data" extra (when return-data is true); back, "Cancelar" or an unreadable image return
 * RESULT_CANCELED. The screen is built in code and uses no app resources.
 */
public class CropImage extends Activity {
    private Bitmap result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED); // back key: Activity.onBackPressed() just finishes
        Intent in = getIntent();
        int aspectX = in.getIntExtra("aspectX", 0);
        int aspectY = in.getIntExtra("aspectY", 0);
        int outX = in.getIntExtra("outputX", 0);
        int outY = in.getIntExtra("outputY", 0);
        boolean scale = in.getBooleanExtra("scale", true);
        final boolean returnData = in.getBooleanExtra("return-data", false);

        Bitmap src = load(in.getStringExtra("image-uri"), outX, outY);
        if (src == null) {
            finish();
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        int cw = w, ch = h;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                cw = Math.max(1, (int) ((long) h * aspectX / aspectY));
            } else {
                ch = Math.max(1, (int) ((long) w * aspectY / aspectX));
            }
        }
        Bitmap crop = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
        // "scale" false keeps the crop at its own size; otherwise it is made outputX x outputY.
        result = (scale && outX > 0 && outY > 0)
                ? Bitmap.createScaledBitmap(crop, outX, outY, true) : crop;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(result);
        root.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if (returnData) {
                    data.putExtra("data", result);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancelar");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Decodes the image, subsampled so large photos stay well above the output size. */
    private Bitmap load(String uriString, int outX, int outY) {
        if (uriString == null) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is == null) {
                    return null;
                }
                BitmapFactory.decodeStream(is, null, bounds);
            }
            int need = Math.max(Math.max(outX, outY), 1);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= need && bounds.outHeight / (sample * 2) >= need) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                return is == null ? null : BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
