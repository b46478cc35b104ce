/*
 * Opens the camera once its preview surface exists and feeds every preview frame to a ZXing QR
 * reader. On the first successful decode it posts the text with the caller's type code and
 * finishes. The screen owns the camera: it is released when the surface is destroyed, when opening
 * fails, and again in onDestroy. The null check in releaseCamera makes the repeated calls do
 * nothing.
 */
package cn.galritra.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.galritra.common.log.Logger;
import cn.galritra.model.ScanResultEvent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the camera preview and decodes QR codes from its frames; the first result goes to
 * EventBus with the page's typeSource (the int extra "evokeScanCode") and ends the screen.
 */
public class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QRCodeScanActivity";
    private static final String EXTRA_TYPE_SOURCE = "evokeScanCode";

    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private int typeSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This defaults to 0 when the caller passed no type; the value is only carried through to
        // the event.
        typeSource = getIntent().getIntExtra(EXTRA_TYPE_SOURCE, 0);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Any failure from here to startPreview is caught, including a RuntimeException from a
            // camera that is already in use, and it leaves camera null.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "Cannot start the camera", e);
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish() until the camera is released; this check keeps
        // one scan from posting twice.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole frame is the decode area, and the luminance is taken from the Y plane of the
        // preview's default NV21 data.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A frame with no readable code is skipped, and the next frame is tried.
            return;
        }
        // The event carries typeSource so the page can tell which request this scan answers.
        EventBus.getDefault().post(new ScanResultEvent(result.getText(), typeSource));
        finish();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame is delivered while the camera is being
            // stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
