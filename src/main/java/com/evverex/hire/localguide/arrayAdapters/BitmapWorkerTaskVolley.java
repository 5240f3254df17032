package com.evverex.hire.localguide.arrayAdapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads a small thumbnail for an ImageView: memory cache first, then a file in the app cache dir
 * named by Library.md5(url), downloading into that file only when it is missing.
 */
class BitmapWorkerTaskVolley extends AsyncTask<Object, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private String url;

    public BitmapWorkerTaskVolley(ImageView imageView) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Object... params) {
        // params must be exactly {String url, BaseActivity}; any other types fail with
        // ClassCastException here.
        url = (String) params[0];
        BaseActivity baseActivity = (BaseActivity) params[1];

        Bitmap bitmap = baseActivity.getBitmapFromMemCache(url);
        if (bitmap == null) {
            File file = new File(baseActivity.getCacheDir() + "/" + Library.md5(url));
            // The file is checked again because the download may leave no file; then null is
            // returned and nothing is cached.
            if (!file.exists()) Rapi.downloadImage(url, file.getAbsolutePath());
            if (file.exists()) {
                // Both requested dimensions are 50dp converted to pixels for this device.
                int size = Library.getPixelFromDp(50);
                bitmap = Images.decodeSampledBitmapFromFile(file.getAbsolutePath(), size, size);

                // save the image in mem cache
                baseActivity.addBitmapToMemoryCache(url, bitmap);
            }
        }
        return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap leaves the view's current image unchanged, and a collected view, or one
        // whose tag now names another url (a recycled row), is skipped.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null && url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
