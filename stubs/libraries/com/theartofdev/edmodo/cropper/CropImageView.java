// Stand-in for the image cropper's CropImageView (com.theartofdev.edmodo.cropper is not served).
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
