// Stand-in for Robolectric's MediaStore.Images.Media.getBitmap, which gives a blank bitmap: this
// one decodes the real image, so that InputImage.fromFilePath hands on real pixels.
package com.jalralio.mobile.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    @Implementation
    public static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
