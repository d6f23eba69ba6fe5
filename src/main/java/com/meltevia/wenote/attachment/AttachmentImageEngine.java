/*
 * Loads thumbnails for the image picker. loadThumbnail shows the placeholder, tags the view with
 * the uri and passes the work to a pool of two threads. decode reads the uri twice: first for the
 * bounds only, then with a power-of-two sample size. The result is posted back to the view, and
 * the tag check there drops a bitmap for a view that has since been rebound to another uri.
 */
package com.meltevia.wenote.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.meltevia.wenote.AppUtils;
import com.zhihu.matisse.engine.ImageEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the image picker's thumbnails: each uri is decoded off the main thread at about the
 * requested size and shown if the image view still waits for that uri.
 */
public class AttachmentImageEngine implements ImageEngine {
    private static final String TAG = "AttachmentImageEngine";
    /**
     * Two threads limit how many thumbnails decode at once; other requests wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        final Context appContext = context.getApplicationContext();
        // The tag is set before the job runs, so a later call for another uri overwrites it and
        // this job's result is dropped.
        imageView.setTag(uri);
        imageView.setImageDrawable(placeholder);
        executor.execute(() -> {
            final Bitmap bitmap = decode(appContext, uri, resize);
            imageView.post(() -> {
                if (uri.equals(imageView.getTag())) {
                    // A null bitmap is still set when the tag matches, which leaves the view empty
                    // rather than showing the placeholder.
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Null when the uri can't be read or decoded.
     */
    static Bitmap decode(Context context, Uri uri, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (!decodeStream(context, uri, bounds)) {
            return null;
        }
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        if (shorter <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // With shorter 1000 and size 200, the loop tries 500, then 250, then 125, where it stops,
        // so inSampleSize is 4 and the shorter side decodes at 250. A size of 0 or less decodes
        // the image at full size.
        while (size > 0 && shorter / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        InputStream in = null;
        // The bounds pass has already used and closed its stream, so a fresh stream is opened for
        // the pixel decode.
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    private static boolean decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            // With inJustDecodeBounds set, this call only fills in outWidth and outHeight.
            // Returning true means the stream opened, not that the image decoded; decode checks
            // the bounds for that.
            BitmapFactory.decodeStream(in, null, options);
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "", e);
            return false;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

}
