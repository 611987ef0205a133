/*
 * Stand-in for the unserved library EasyImage (pl.aprilapps.easyphotopicker): the callback that
 * EasyImage.handleActivityResult calls with the picked image or the error.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }
}
