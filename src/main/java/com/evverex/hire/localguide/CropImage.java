/*
 * Lets the user crop a picture file to a square and hands the result back to the caller. The
 * caller passes the file path in the "path" extra. Once the crop view has a size, the file is
 * decoded for that size and turned to match its EXIF orientation. On confirm, the crop is saved as
 * a 256 by 256 JPEG in the cache directory and its path is returned with result code 12; cancel
 * just closes the screen.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.evverex.hire.localguide.library.Images;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class CropImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        final String path = getIntent().getStringExtra("path");
        final CropImageView cropImageView = findViewById(R.id.CropImageView);

        // guidelines off
        cropImageView.setGuidelines(0);

        // wait until the view has been measured before loading the bitmap
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 50 ms on a background thread, because the view reports width 0 until
                // layout has run and the decode below needs the real size; an interrupt is ignored
                // and the loop simply checks again.
                while (cropImageView.getWidth()==0){
                    try {Thread.sleep(50);} catch (InterruptedException e) {}
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The decode runs back on the UI thread because it touches the view, and
                        // it is given the view's width and height as the target size.
                        Bitmap bitmap = Images.decodeSampledBitmapFromFile(path, cropImageView.getWidth(), cropImageView.getHeight());
                        cropImageView.setImageBitmap(bitmap);
                        // Rotation comes after the bitmap is set, so it acts on the image now
                        // shown.
                        setDegreeRotation(path, cropImageView);
                        // The crop settings are applied 100 ms later, after the image and rotation
                        // are in place; the fixed 10:10 ratio keeps the crop window square.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // guidelines always on
                                cropImageView.setGuidelines(2);
                                cropImageView.setFixedAspectRatio(true);
                                cropImageView.setAspectRatio(10, 10);
                            }
                        }, 100);
                    }
                });
            }
        }).start();

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap bitmap = cropImageView.getCroppedImage();
                try {
                    // The crop window is square, so scaling to 256 by 256 gives a fixed-size
                    // output without changing proportions.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, true);
                    // A random UUID gives each saved crop its own file name in the cache
                    // directory.
                    String filePath = getCacheDir().getAbsolutePath()+"/"+ UUID.randomUUID().toString()+".jpg";
                    FileOutputStream out = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    Intent intent = new Intent();
                    intent.putExtra("path", filePath);
                    // The caller reads the saved file from the "path" extra; 12 is the result code
                    // this activity reports on success.
                    setResult(12, intent);
                    finish();
                } catch (Exception e) {
                    // No cropped image, or it could not be written: the user is told.
                    e.printStackTrace();
                    Toast.makeText(CropImage.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set, so the caller receives the default canceled result.
                finish();
            }
        });
    }

    /**
     * Reads the EXIF orientation tag, which is 0 when absent, and rotates the view. ROTATE_90 and
     * TRANSPOSE turn it by 90, ROTATE_180 and FLIP_VERTICAL by 180, and TRANSVERSE and ROTATE_270
     * by -90. Any other value leaves the image as it is. If the metadata can't be read, the
     * IOException is logged and no rotation happens.
     */
    private void setDegreeRotation(String filePath, CropImageView cropImageView) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    cropImageView.rotateImage(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    cropImageView.rotateImage(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    cropImageView.rotateImage(180);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    cropImageView.rotateImage(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    cropImageView.rotateImage(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    cropImageView.rotateImage(-90);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
