package com.quarirex.vbaby.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.txtws.lvmeng.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginCaptureActivityTest {

    /** a preview frame showing the watch's QR code: the scanner returns its text as barcode */
    @Test
    public void previewFrameWithQrCodeReturnsItsText() throws Exception {
        LoginCaptureActivity capture = Robolectric.buildActivity(LoginCaptureActivity.class).setup().get();
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder();
        // Each callback on the fake holder is fired by hand. After surfaceCreated, the activity's
        // camera must be previewing.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square with the preview height as its side, so it fits in the left part of
        // the frame.
        BitMatrix code = new QRCodeWriter().encode("860000000000001", BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds a full luma plane followed by chroma at half that size. For example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 is neutral, so the frame is greyscale. The luma plane is overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark code modules get luma 0. Everything else, including columns past the code's
                // width, is white (255).
                nv21[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);

        // One frame is enough: the activity returns the decoded text and finishes.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("860000000000001", shadowOf(capture).getResultIntent().getStringExtra("barcode"));
    }
}
