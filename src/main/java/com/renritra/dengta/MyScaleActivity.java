/*
 * Lets the user frame a square avatar from a photo whose path arrives in the "photopath" intent
 * extra. onCreate decodes the photo, turns it upright by its EXIF orientation, sizes a square
 * window two thirds of the screen width centred on screen with four mask strips around it, scales
 * the bitmap so its short side just exceeds the window, and centres it. Touch drags and pinches,
 * and the rotate button, all edit the shared matrix, with currMatrix holding the snapshot each
 * gesture starts from. onClickSetAvatar maps the bitmap bounds through that matrix and returns
 * them with the window geometry as the result, while cancel and Back finish without setting one.
 */
package com.renritra.dengta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MyScaleActivity extends Activity {
	private final int CUT_AVATAR = 1;

	private ImageView imgDisplay;
	private FrameLayout fLayoutDisplay;
	private LinearLayout lLayoutDisplay;
	private RelativeLayout maskTop;
	private RelativeLayout maskLeft;
	private RelativeLayout maskRight;
	private RelativeLayout maskBottom;
	private RelativeLayout avtCon;
	private RelativeLayout avtMask;
	private int imgId = 0;
	private Bitmap bitmap;
	private String imgPath;
	/**
	 * Size of the decoded photo after any EXIF rotation and before scaling; sent back unchanged as
	 * oriw and orih.
	 */
	private int bmpOriW;
	private int bmpOriH;
	/**
	 * Square crop window geometry in screen pixels: side length, then left and top offset.
	 */
	private int maskW;
	private int maskH;
	private int maskX;
	private int maskY;
	/**
	 * Reciprocal factors, so one zoomOut after one zoomIn brings the accumulated scale back to 1.
	 */
	private double scale_in = 0.8;
	private double scale_out = 1.25;
	/**
	 * Live matrix shown by imgDisplay; currMatrix is the copy taken when a gesture or rotation
	 * starts, so each move is applied to that fixed base rather than stacked on the last one.
	 */
	private Matrix matrix;
	private Matrix currMatrix;
	public static final String TAG = "ImgDisplayActivity";
	public static final int NONE = 0;// 初始状态
	public static final int DRAG = 1;// 拖动
	public static final int ZOOM = 2;// 缩放
	private int mode = NONE;// 当前状态

	private float startDistance;// 起始距离
	private PointF startPoint;
	private PointF midPoint;// 中心点
	private int scrW;
	private int scrH;
	/**
	 * Crop window side, two thirds of the screen width: a 1080 px wide screen gives 720.
	 */
	private int avtLong = 0;
	private int minW;
	private int minH;
	/**
	 * Size of the scaled bitmap before any matrix transform; mapping this rectangle through matrix
	 * gives its on-screen bounds.
	 */
	private int currentW;
	private int currentH;
	/**
	 * Scale factors multiplied on each reSizeBmp call.
	 */
	private float scaleWidth = 1;
	private float scaleHeight = 1;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.myscale);

		fLayoutDisplay = (FrameLayout) findViewById(R.id.flayout_img_display);
		lLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayout_img_display);
		imgDisplay = (ImageView) findViewById(R.id.img_display);
		avtCon = (RelativeLayout) findViewById(R.id.avatarContainer);
		avtMask = (RelativeLayout) findViewById(R.id.avatarMask);
		maskTop = (RelativeLayout) findViewById(R.id.ht1);
		maskLeft = (RelativeLayout) findViewById(R.id.ht2);
		maskRight = (RelativeLayout) findViewById(R.id.ht3);
		maskBottom = (RelativeLayout) findViewById(R.id.ht4);

		matrix = new Matrix();
		currMatrix = new Matrix();
		startPoint = new PointF();

		imgDisplay.setOnTouchListener(new ImageViewOnTouchListener());

		imgPath = this.getIntent().getStringExtra("photopath");

		// 调整图片角度
		ExifInterface exif;
		try {
			// An unreadable file throws IOException here, which the outer handler catches before
			// ending the activity.
			exif = new ExifInterface(imgPath);
			int _degree = 0;
			if (exif != null) {
				// 读取图片中相机方向信息
				int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
				switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					_degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					_degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					_degree = 270;
					break;
				default:
					_degree = 0;
					break;
				}
			}

			try {
				InputStream is;
				is = new FileInputStream(imgPath);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A 100 KiB decode buffer; RGB_565 stores two bytes per pixel, half of ARGB_8888.
				opts.inTempStorage = new byte[100 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				bitmap = BitmapFactory.decodeStream(is, null, opts);
				is.close();
				// decodeStream returns null for data it cannot decode; throwing sends this case to
				// the same finish() path as a read error.
				if (bitmap == null) throw new IOException("not an image: " + imgPath);
				if (_degree != 0) {// 旋转照片角度
					Matrix mtx = new Matrix();
					mtx.postRotate(_degree);
					// A 90 or 270 degree turn swaps width and height, so bmpOriW and bmpOriH below
					// describe the upright image.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), mtx, true);
				}

				bmpOriW = bitmap.getWidth();
				bmpOriH = bitmap.getHeight();

				DisplayMetrics dm = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				scrW = dm.widthPixels;
				scrH = dm.heightPixels;

				avtLong = Integer.parseInt(String.valueOf(Math
						.round((double) scrW / 3 * 2)));

				RelativeLayout.LayoutParams avtParams = new RelativeLayout.LayoutParams(avtLong, avtLong);
				avtCon.setLayoutParams(avtParams);

				maskW = avtLong;
				maskH = avtLong;

				// Centres the window: with a 1080 x 1920 screen and a 720 side, maskX is 180 and
				// maskY is 600.
				maskX = Integer.parseInt(
						String.valueOf(Math.round((scrW - avtLong) / 2.0)), 10);
				maskY = Integer.parseInt(
						String.valueOf(Math.round((scrH - avtLong) / 2.0)), 10);

				// The strips cover everything outside the window: full-width top and bottom strips
				// maskY high, and left and right strips maskX wide beside the window.
				RelativeLayout.LayoutParams mtop = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, maskY);
				maskTop.setLayoutParams(mtop);

				RelativeLayout.LayoutParams mleft = new RelativeLayout.LayoutParams(
						maskX, maskH);
				mleft.setMargins(0, maskY, 0, 0);
				maskLeft.setLayoutParams(mleft);

				RelativeLayout.LayoutParams mright = new RelativeLayout.LayoutParams(
						maskX, maskH);
				mright.setMargins(scrW - maskX, maskY, 0, 0);
				maskRight.setLayoutParams(mright);

				RelativeLayout.LayoutParams mbottom = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, maskY);
				mbottom.setMargins(0, scrH - maskY, 0, 0);
				maskBottom.setLayoutParams(mbottom);

				RelativeLayout.LayoutParams amask = new RelativeLayout.LayoutParams(
						avtLong, avtLong);
				amask.setMargins(maskX, maskY, 0, 0);
				avtMask.setLayoutParams(amask);

				// The shorter side becomes avtLong + 20 and the other side keeps the aspect ratio,
				// so the centred image overhangs the window by 10 px on each side. A 4000 x 3000
				// photo with a 720 window becomes 987 x 740.
				if (bmpOriW > bmpOriH) // 横图
				{
					currentH = avtLong + 20;
					currentW = Integer.parseInt(
							String.valueOf(Math.round((double) bmpOriW
									/ bmpOriH * currentH)), 10);
				} else if (bmpOriW < bmpOriH)// 竖图
				{
					currentW = avtLong + 20;
					currentH = Integer.parseInt(
							String.valueOf(Math.round((double) bmpOriH
									/ bmpOriW * currentW)), 10);
				} else { // 方图
					currentW = avtLong + 20;
					currentH = avtLong + 20;
				}

				minW = currentW;
				minH = currentH;

				bitmap = Bitmap.createScaledBitmap(bitmap, currentW, currentH,
						true);

				imgDisplay.setImageBitmap(bitmap);

				// Each term is integer-divided first; for 987 x 740 in the window above, dx = 180
				// + 360 - 493 = 47 and dy = 600 + 360 - 370 = 590.
				float dx = maskX + maskW / 2 - currentW / 2;
				float dy = maskY + maskH / 2 - currentH / 2;
				// currMatrix is still identity here, so matrix ends up as a pure translation.
				matrix.set(currMatrix);
				matrix.postTranslate(dx, dy);
				imgDisplay.setImageMatrix(matrix);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				finish();
			}

		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}

	public void onClickSetAvatar(View v) {
		// The scaled bitmap's rectangle mapped through the matrix gives the displayed position and
		// size, whether or not the image has been turned.
		RectF rect = new RectF(0, 0, currentW, currentH);
		matrix.mapRect(rect);
		int globalX = DT.FloatToInt(rect.left);
		int globalY = DT.FloatToInt(rect.top);
		int width = DT.FloatToInt(rect.width());
		int height = DT.FloatToInt(rect.height());
		Log.i("XXXXXXX", "当前尺寸 X:" + globalX + ",Y:" + globalY + ",W:" + width
				+ ",H:" + height);

		// The caller receives the photo's upright size, the displayed image bounds, the window
		// geometry and the path, so it can crop the full-size image in proportion.
		Intent i1 = new Intent();
		i1.putExtra("oriw", bmpOriW);
		i1.putExtra("orih", bmpOriH);
		i1.putExtra("imgx", globalX);
		i1.putExtra("imgy", globalY);
		i1.putExtra("width", width);
		i1.putExtra("height", height);
		i1.putExtra("mskw", maskW);
		i1.putExtra("mskh", maskH);
		i1.putExtra("mskx", maskX);
		i1.putExtra("msky", maskY);
		i1.putExtra("imgpath", imgPath);

		setResult(Activity.RESULT_OK, i1);
		bitmap = null;

		finish(); // 结束、退出
	}

	private void zoomOut() {
		reSizeBmp(scale_out);

	}

	private void zoomIn() {
		reSizeBmp(scale_in);
	}

	/**
	 * Multiplies the stored factors by scaleBase and shows a matrix holding only that scale, with
	 * no translation; the local of the same name shadows the matrix field, which stays as it is.
	 * zoomOut twice gives 1.5625, and a following zoomIn gives 1.25.
	 */
	private void reSizeBmp(double scaleBase) {
		scaleWidth = (float) (scaleWidth * scaleBase);
		scaleHeight = (float) (scaleHeight * scaleBase);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		imgDisplay.setImageMatrix(matrix);

	}

	public void onClickRotatePicture(View v) {
		// Current on-screen bounds of the image; after a quarter turn these are axis-aligned
		// bounds, so width and height swap.
		RectF rect = new RectF(0, 0, currentW, currentH);
		matrix.mapRect(rect);

		float dx = maskX + maskW / 2 - rect.centerX();
		float dy = maskY + maskH / 2 - rect.centerY();
		// The image is recentered on the window at its current size before the 90° turn about the
		// window's centre. The result is stored in both matrices, so the next drag starts from the
		// rotated state.
		matrix.postTranslate(dx, dy);
		imgDisplay.setImageMatrix(matrix);

		Matrix _matrix = new Matrix();
		currMatrix.set(matrix);
		_matrix.set(currMatrix);
		_matrix.postRotate(90, maskX + maskW / 2, maskY + maskH / 2);
		imgDisplay.setImageMatrix(_matrix);
		currMatrix.set(_matrix);
		matrix.set(_matrix);

	}

	/**
	 * Finishes without setResult, so the caller gets the default cancelled result.
	 */
	public void onClickCancel(View v) {
		bitmap = null;
		finish(); // 结束、退出
	}

	/**
	 * Back is handled like cancel and consumed by returning true; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		/*
		 * 退出操作 释放图片引用，然后结束掉当前的activity
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 捕捉返回键
			bitmap = null;
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drives drag and pinch zoom through the mode field; each move resets matrix to the snapshot
	 * in currMatrix and applies the total change since the gesture began.
	 */
	final class ImageViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking with ACTION_MASK strips the pointer index, so second-finger down and up
			// events match their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.i(TAG, "一只手指按下");
				// 设置初始图像矩阵
				currMatrix.set(matrix);
				startPoint.set(event.getX(), event.getY());

				// 设置拖动模式
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.i(TAG, "又有一只手指按下");

				// 获取初始距离
				startDistance = distance(event);
				Log.i(TAG, startDistance + "");
				// A distance of 5 px or less keeps the current mode and takes no snapshot; it also
				// keeps startDistance, the divisor of the zoom scale, away from zero.
				if (startDistance > 5f) {
					// 设置为缩放模式
					mode = ZOOM;

					// 设置初始图像矩阵
					currMatrix.set(matrix);

					// 求中心点
					midPoint = getMidPoint(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			// Lifting either finger sets NONE, so the finger still down moves nothing until a
			// fresh ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					Log.i(TAG, "一只手指在拖拽");

					// 触点的移动距离
					float dx = event.getX() - startPoint.x;
					float dy = event.getY() - startPoint.y;
					matrix.set(currMatrix);
					// 图片实际移动
					matrix.postTranslate(dx, dy);

				} else if (mode == ZOOM) {
					Log.i(TAG, "正在缩放");

					// 当前距离
					float distance = distance(event);
					if (distance > 5f) {
						matrix.set(currMatrix);
						// 图片缩放
						float scale = (distance / startDistance);
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);

					}
				}
				break;
			}

			// Applied after every event; returning true keeps the view receiving the rest of the
			// gesture.
			imgDisplay.setImageMatrix(matrix);

			return true;
		}

	}

	/**
	 * 计算两点触点之间的距离
	 */
	@SuppressLint("NewApi")
	private float distance(MotionEvent event) {
		// Only pointer indices 0 and 1 are used, so any further fingers are ignored.
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 求中心点
	 */
	private PointF getMidPoint(MotionEvent event) {
		// Average of the same two pointers that distance measures.
		float x = (event.getX(1) + event.getX(0)) / 2;
		float y = (event.getY(1) + event.getY(0)) / 2;
		return new PointF(x, y);
	}

}
