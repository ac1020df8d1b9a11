/*
 * Stand-in for the QR code part of zxing's Android client, which no reachable registry serves.
 * The QR code is made for real with zxing core. The camera is a device: this stand-in takes its
 * frames from the image file named by the system property "ezfilemanager.camera.image", decodes
 * them with zxing core and posts what=1 with the text to the result handler, as a scan would.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrcodeManager {
    private static QrcodeManager cameraManager;
    private volatile boolean scanning;

    public QrcodeManager(Activity activity) {
    }

    public QrcodeManager(Activity activity, ViewfinderView viewfinderView, SurfaceHolder holder, final Handler resultHandler) {
        cameraManager = this;
        scanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (scanning) {
                    String text = decodeFrame();
                    if (text != null && scanning) {
                        resultHandler.obtainMessage(1, text).sendToTarget();
                        return;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    public static QrcodeManager getCameraManager() {
        return cameraManager;
    }

    public void closeCameraManager() {
        scanning = false;
    }

    private static String decodeFrame() {
        String path = System.getProperty("ezfilemanager.camera.image");
        Bitmap frame = null;
        if (path != null && new java.io.File(path).exists()) {
            try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
                frame = BitmapFactory.decodeStream(in);
            } catch (java.io.IOException e) {
                return null;
            }
        }
        if (frame == null) {
            return null;
        }
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap getQrcodeAsBitmap(String contents) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
