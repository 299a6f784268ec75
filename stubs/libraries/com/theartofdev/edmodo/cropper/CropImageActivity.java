// Stand-in for the image cropper's CropImageActivity (com.theartofdev.edmodo.cropper is not served): crops the
// given picture around its centre to the asked aspect ratio, saves it as a JPEG and returns its file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops at once and shows no screen, whereas the library lets the user move the crop window. This
 * stub cuts the largest centred region of the asked ratio: 400x300 at 1:1 becomes 300x300,
 * starting at x 50.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        try {
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) throw new IllegalArgumentException("Not a picture: " + source);
            int w = picture.getWidth(), h = picture.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if (w * aspectY > h * aspectX) w = h * aspectX / aspectY;
                else h = w * aspectY / aspectX;
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
            File out = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
