/*
 * Scans a QR code from the camera preview and returns its text as the barcode extra with
 * RESULT_OK. The camera is opened in onResume and released in onPause, while the preview surface
 * arrives on its own schedule. hasSurface and the mCamera null check let whichever of the two
 * comes last start the preview. Frames are decoded one by one until one succeeds.
 */
package com.quarirex.vbaby.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

/**
 * 扫描手表二维码：相机预览的每一帧(NV21)用zxing解码，扫到后把内容放在barcode里返回
 */
public class LoginCaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean hasSurface = false;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.title_tv)).setText(R.string.scan_qrcode);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If the camera cannot be opened, the activity reports camera_open_fail and closes.
			mCamera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showLong(this, R.string.camera_open_fail);
			finish();
			return;
		}
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The frame callback is removed before stopping and releasing, so no frame reaches a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showLong(this, R.string.camera_open_fail);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 解码一帧预览图像
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane at the start of the frame is read, over the full preview size
		// with no cropping.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Removing the callback keeps later frames from being decoded after the first hit.
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("barcode", result.getText()));
			finish();
		} catch (ReaderException e) {
			// 这一帧没有二维码，继续扫描
		} finally {
			// The reader is reset after every frame, whether or not it decoded, before the next
			// decode.
			mReader.reset();
		}
	}
}
