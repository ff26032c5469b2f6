/*
 * Opens the camera once the preview surface exists, tries to read a QR code from every preview
 * frame, and on the first success closes the camera and finishes with RESULT_OK and the code's
 * text in the result extra. The camera is held in one field that CloseCamera releases and clears.
 * Pausing, surface destruction, a preview failure and success all go through CloseCamera, and a
 * repeated call does nothing.
 */
package com.dalrito.elevator_system;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrito.library.MRAActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Reads a pass's QR code from the camera's preview and returns its text as the extra "result".
 */
public class QRActivity extends MRAActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        SurfaceView preview_view = (SurfaceView) findViewById(R.id.preview_view);
        // The camera is opened in surfaceCreated rather than here because the preview needs the
        // holder's surface.
        preview_view.getHolder().addCallback(this);
        LayoutScanner(findViewById(R.id.QRFLayout));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("QRActivity", "preview failed", e);
            CloseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CloseCamera();
    }

    //每一個預覽畫面找QR code，沒有就等下一個
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the luminance plane is read: the source covers the whole frame from (0,0), not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Closing before finish stops later frames from decoding and finishing a second time.
            CloseCamera();
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            Log.d("QRActivity", "no QR code in this frame");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CloseCamera();
    }

    private void CloseCamera() {
        if (camera != null) {
            // The callback is removed before release so that no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
