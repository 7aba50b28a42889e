// Stands in for CropImageActivity of the Android Image Cropper library: no UI, crops the largest
// centred rect of the asked aspect ratio and returns it as a JPEG in the cache dir.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        Intent result = new Intent();
        try {
            if (source == null) {
                throw new IOException("No source image uri");
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                // Unlike the library, this decodes the image at full size and does not rotate it
                // by its EXIF orientation.
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                throw new IOException("Cannot decode image: " + source);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int cropWidth = width;
            int cropHeight = width * aspectY / aspectX;
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = height * aspectX / aspectY;
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2,
                    (height - cropHeight) / 2, cropWidth, cropHeight);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
