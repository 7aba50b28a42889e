// Stands in for CropImageView of the Android Image Cropper library; only holds the option enums the callers use.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /**
     * The library also has RECTANGLE; only OVAL is here.
     */
    public enum CropShape { OVAL }

    public enum Guidelines { ON }
}
