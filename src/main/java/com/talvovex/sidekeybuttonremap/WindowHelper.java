/*
 * Asks the user for screen capture when created; on approval it mirrors the real display into a
 * one-image ImageReader, writes the first frame that arrives to a PNG, then releases the virtual
 * display, projection and reader and finishes. The listener handles a single frame because it
 * tears everything down after its first call.
 */
package com.talvovex.sidekeybuttonremap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture of the screen through MediaProjection (the screenshot action below API 28),
 * saves it as a PNG in the public pictures folder and closes. A refused capture just closes.
 */
public class WindowHelper extends Activity {

    MediaProjectionManager projectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The screen capture intent shows the system consent dialog, and its answer arrives in
        // onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1600);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused capture gives no projection.
        final MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            finish();
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full panel size including the system bars, so the capture
        // covers the whole screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // A maxImages of 1 is enough because only the first frame is used.
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    savePicture(image, width, height);
                    image.close();
                }
                // Release runs even when acquireLatestImage returns null, so a missing frame still
                // ends the capture and closes the activity.
                display.release();
                projection.stop();
                imageReader.close();
                finish();
            }
        }, new Handler());
    }

    void savePicture(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        // A row can be longer than the screen; the extra pixels are cut off.
        int rowPixels = plane.getRowStride() / plane.getPixelStride();
        // The bitmap must be as wide as a padded row for copyPixelsFromBuffer to accept the whole
        // buffer. For example, a row stride of 4352 bytes at 4 bytes a pixel gives 1088 pixels for
        // a 1080-wide screen, and the crop below keeps the first 1080.
        Bitmap bitmap = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The millisecond timestamp in the name keeps successive screenshots from overwriting each
        // other.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png"))) {
            Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
