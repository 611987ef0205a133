/*
 * Stand-in for the unserved library uCrop (com.yalantis.ucrop): the crop screen, here without a
 * UI. It cuts the largest centred area of the asked aspect ratio out of the input image, scales
 * it down to the maximum size, writes it to the output Uri as PNG and finishes with the result
 * that UCrop.getOutput / UCrop.getError read.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap bm = read((Uri) in.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
            bm = crop(bm, in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0));
            bm = limit(bm, in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            write(bm, output);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private Bitmap read(Uri uri) throws IOException {
        InputStream is = isFile(uri) ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri);
        try {
            Bitmap bm = BitmapFactory.decodeStream(is);
            if (bm == null) {
                throw new IOException("not an image: " + uri);
            }
            return bm;
        } finally {
            is.close();
        }
    }

    private static Bitmap crop(Bitmap bm, float ratioX, float ratioY) {
        if (ratioX <= 0 || ratioY <= 0) {
            return bm;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        int cw = w;
        int ch = Math.round(w * ratioY / ratioX);
        if (ch > h) {
            ch = h;
            cw = Math.round(h * ratioX / ratioY);
        }
        return Bitmap.createBitmap(bm, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    private static Bitmap limit(Bitmap bm, int maxW, int maxH) {
        if (maxW <= 0 || maxH <= 0 || (bm.getWidth() <= maxW && bm.getHeight() <= maxH)) {
            return bm;
        }
        float scale = Math.min((float) maxW / bm.getWidth(), (float) maxH / bm.getHeight());
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                Math.max(1, Math.round(bm.getHeight() * scale)), true);
    }

    private void write(Bitmap bm, Uri uri) throws IOException {
        OutputStream os = isFile(uri) ? new FileOutputStream(uri.getPath())
                : getContentResolver().openOutputStream(uri);
        try {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
    }

    /** A file Uri, or a bare path as Uri.parse(path) gives. */
    private static boolean isFile(Uri uri) {
        return uri.getScheme() == null || "file".equals(uri.getScheme());
    }
}
