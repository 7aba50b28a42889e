// Stands in for CropImage of the Android Image Cropper library (com.theartofdev.edmodo:android-image-cropper).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    public static ActivityBuilder activity() {
        // The library asks the user to pick an image when no uri is given, but here the null
        // source makes the crop finish with the error result code.
        return new ActivityBuilder(null);
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        // A null intent gives an error result here, where the library returns null.
        if (data == null) {
            return new ActivityResult(null, new Exception("No crop result"));
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /** Only the source uri and aspect ratio reach the crop; the other settings are ignored. */
    public static final class ActivityBuilder {
        private final Uri source;
        // Every caller sets 1:1; the default keeps an unset ratio square.
        private int aspectX = 1;
        private int aspectY = 1;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Unlike the library, which throws for a value of zero or less, this setter does not check
         * the values.
         */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        // The crop is always a rectangular file; an oval shape is not applied.
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
