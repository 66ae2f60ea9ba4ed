/*
 * Scans a barcode from the camera preview and returns its text. The camera is opened in onResume
 * and released in onPause, so it is held only while the screen is in front. The preview is
 * attached to the surface at open time or, if the surface is not ready yet, in surfaceCreated.
 * Each preview frame is decoded in the callback. The first success sets the result under "postid"
 * and closes the screen.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描条码：相机预览的每一帧交给 zxing 解码，解出后把单号以 "postid" 返回。
 */
@SuppressWarnings("deprecation")
public class MainCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private TextView txtResult;
	/**
	 * One reader is reused for every frame and reset after each attempt, so no state carries from
	 * one frame to the next.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();
	private int mWidth;
	private int mHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express_capture);
		txtResult = (TextView) findViewById(R.id.txtResult);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	/**
	 * 打开相机并开始预览；预览画面在 surface 就绪时再接上。
	 */
	private void openCamera() {
		// A camera already held is kept rather than opened a second time.
		if (mCamera != null)
			return;
		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera is busy or not allowed. Either way the screen stays without a preview.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null)
			return;
		// Frames arrive as raw bytes only, so the preview size is stored for the decoder to know
		// their width and height.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mWidth = size.width;
		mHeight = size.height;
		try {
			// Fails quietly when the surface does not exist yet; surfaceCreated attaches it later.
			mCamera.setPreviewDisplay(mHolder);
		} catch (Exception e) {
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	//可重复调用
	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed before stopping, so no frame reaches onPreviewFrame after
			// release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera == null || data == null)
			return;
		Result result;
		try {
			// The whole frame is read as a luminance plane of the preview size, with no crop and
			// no mirroring. The default NV21 preview format begins with that plane.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					mWidth, mHeight, 0, 0, mWidth, mHeight, false);
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			// 本帧没有条码，等下一帧
			return;
		} finally {
			mReader.reset();
		}
		// Called outside the try, so an error in found is not mistaken for a frame without a code.
		found(result.getText());
	}

	private void found(String text) {
		if (txtResult != null)
			txtResult.setText(text);
		Intent intent = new Intent();
		intent.putExtra("postid", text);
		setResult(RESULT_OK, intent);
		closewin();
	}

	/**
	 * 结束窗口
	 */
	private void closewin() {
		// Releasing first clears mCamera, so frames still in flight are ignored and found cannot
		// run twice.
		releaseCamera();
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closewin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
