/*
 * Lets the user frame a photo inside a fixed square mask on a SurfaceView by dragging, pinching
 * and rotating it. The load button's handler runs automatically on the first window-focus change.
 * It decodes the image named by the "photopath" extra, sizes it so its shorter side slightly
 * exceeds the mask, and draws it. Touches on the surface go to movingEventListener, which either
 * moves the view within bounds that keep the mask covered or redraws the bitmap scaled by pinch
 * distance. Touches elsewhere reach a ScaleGestureDetector that does the same clamped scaling. The
 * size fields currentW/currentH, minW/minH and bmpOriW/bmpOriH are shared by these paths and
 * swapped on each rotation.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AvatarProcessActivity extends Activity{
	Button btnLoad;
	SurfaceView imgAvatar;
	RelativeLayout avtCon,avtMask;
	
	/**
	 * avtLong is the side in pixels of the square crop area, two thirds of the screen width; the
	 * scaling code uses avtLong+20 as the smallest allowed clamped side.
	 */
	int scrW,scrH,avtLong=0,minW,minH;
	int bmpOriW,bmpOriH,currentW,currentH;
	int rotateDegree=0;
	int maskX,maskY,maskW,maskH;
	float startDist=1.0f,endDist=0;  
	/**
	 * Touch mode for movingEventListener: 1 drags the view, 2 pinch-scales the drawing, and 0
	 * ignores moves until the next first finger down.
	 */
	int moveMode=1;
	
	/**
	 * Set to 1 at the start of the load handler, even if loading then fails, so
	 * onWindowFocusChanged starts loading only once.
	 */
	int imgLoaded = 0;
	
	
	private ScaleGestureDetector sgd = null;
	float scale = 0.0f;
	private SurfaceHolder mSurfaceHolder = null;
	Bitmap bmp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_process);
		DengTaActivity.activityList.add(this);
		
		btnLoad = (Button)findViewById(R.id.btnLoadImg);
		imgAvatar = (SurfaceView)findViewById(R.id.imgAvatarPhoto);
		avtCon = (RelativeLayout)findViewById(R.id.avatarContainer);
		avtMask = (RelativeLayout)findViewById(R.id.avatarMask);
		
		btnLoad.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				imgLoaded = 1;
				
				btnLoad.setEnabled(false);
				btnLoad.setVisibility(View.INVISIBLE);
				
				String imgPath=getIntent().getStringExtra("photopath");
				try {
					InputStream is=new FileInputStream(imgPath);
					BitmapFactory.Options opts=new BitmapFactory.Options();
					// inSampleSize 4 keeps one pixel in four along each axis, so a 4000x3000 photo
					// decodes as 1000x750, and RGB_565 stores 2 bytes per pixel instead of 4.
					opts.inTempStorage = new byte[100 * 1024];
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inPurgeable = true;
					opts.inSampleSize = 4;
					opts.inInputShareable = true;
					bmp=BitmapFactory.decodeStream(is,null,opts);
					is.close();
					// decodeStream returns null for data it cannot decode; throwing here sends
					// that case to the same alert-and-finish path as a read failure.
					if (bmp == null) throw new IOException("not an image: " + imgPath);
					bmpOriW = bmp.getWidth();
					bmpOriH = bmp.getHeight();
	
					DisplayMetrics dm = new DisplayMetrics();  
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					scrW = dm.widthPixels;
					scrH = dm.heightPixels;
					
					// Example: a 720-pixel-wide screen gives avtLong = round(480.0) = 480, and
					// with a 1280-pixel-high screen the mask origin below becomes (120, 400).
					avtLong = Integer.parseInt(String.valueOf(Math.round(((double)scrW/3.0)*2.0)));
					
					android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(avtLong, avtLong);
					avtCon.setLayoutParams(params);
					
					maskW = avtLong;
					maskH = avtLong;
					
					maskX = Integer.parseInt(String.valueOf(Math.round((double)(scrW - avtLong)/2.0)),10);
					maskY = Integer.parseInt(String.valueOf(Math.round((double)(scrH - avtLong)/2.0)),10);
					
					
					//评估初始大小
					if(bmpOriW>bmpOriH){
						// The shorter side becomes avtLong+20 and the longer one follows the
						// aspect ratio; with avtLong 480 an 800x600 bitmap becomes 667x500 and a
						// square one 500x500.
						currentH = avtLong+20;
						currentW = Integer.parseInt(String.valueOf(Math.round((double)bmpOriW/bmpOriH*(double)currentH)),10);
					}
					else if(bmpOriW<bmpOriH){
						currentW = avtLong+20;
						currentH = Integer.parseInt(String.valueOf(Math.round((double)bmpOriH/bmpOriW*(double)currentW)),10);
					}
					else{
						currentW = avtLong+20;
						currentH = avtLong+20;
					}
					// minW/minH keep this starting size and are swapped along with the others on
					// rotation.
					minW = currentW;
					minH = currentH;
					
					// bmp is replaced by the scaled copy, so later matrix scaling takes its size
					// as the base.
					bmp = Bitmap.createScaledBitmap(bmp, currentW, currentH, true);
					mSurfaceHolder = imgAvatar.getHolder();
					Canvas canvas = mSurfaceHolder.lockCanvas();
					
					canvas.drawBitmap(bmp, 0, 0, null);
					mSurfaceHolder.unlockCanvasAndPost(canvas);
					mSurfaceHolder.lockCanvas(new Rect(0,0,0,0));  
					mSurfaceHolder.unlockCanvasAndPost(canvas);
					
					// Touch handling on the surface is attached only after a successful load,
					// since every branch of it draws bmp.
					imgAvatar.setOnTouchListener(movingEventListener);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					bmp=null;
					DT.ModuleAlert("读取错误", "图片尺寸过大，请选择其它图片。", 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bmp = null;
								finish();
							}
						}, imgAvatar);
				}catch (IOException e) {
					e.printStackTrace();
					bmp=null;
					DT.ModuleAlert("读取错误", "图片尺寸过大，请选择其它图片。", 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bmp = null;
								finish();
							}
						}, imgAvatar);
				}
			}
		});
		

		sgd = new ScaleGestureDetector(this, new ScaleGestureListener());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// imgLoaded is set inside the click handler, so only the first focus change, gained or
		// lost, starts loading.
		if(imgLoaded==0)
			btnLoad.performClick();
	}

	
	
	public boolean onTouchEvent(MotionEvent event) {
		return sgd.onTouchEvent(event);
    }
	
	
	public class ScaleGestureListener implements  
	    ScaleGestureDetector.OnScaleGestureListener   
		{
		  
		    /*
		     * 缩放开始时回调这个方法
		     * 当将两个手指按到屏幕上时，会回调这个函数
		     * 这个函数有个bool返回值，如果返回false,则主类在接下来的运行中不会跟组手指对屏幕的滑动事件
            */  
		    public boolean onScaleBegin(ScaleGestureDetector detector)   
		    {    
		    	Log.d("XXXXXX","onSCALE");
		 
		        return true;  
		    }  
		  
		    /*
		     * 缩放时回调这个方法
		     */  
		    public boolean onScale(ScaleGestureDetector detector)    
		    { 
		    	// Because onScale returns false, the detector keeps accumulating, so this factor
		    	// is measured from the gesture's start and applied to currentW x currentH.
		    	float endScale = detector.getScaleFactor();

            	Matrix m=new Matrix();
            	
            	float WH = (float)currentH/(float)currentW;
				int tempW = DT.FloatToInt((float)currentW*endScale);
            	int tempH = DT.FloatToInt((float)tempW*WH);

            	// Landscape images clamp the height and others clamp the width, between avtLong+20
            	// and the screen size, then rebuild the other side from WH. Example: 667x500 with
            	// avtLong 480 and factor 0.9 gives 600x450, lifted back to 500 high and 667 wide.
            	if(currentW>currentH){
            		if(tempH<avtLong+20){
            			tempH = avtLong+20;
            			tempW = DT.FloatToInt((float)(1/WH)*tempH);
            		}
            		
            		if(tempH>scrH){
            			tempH = scrH;
            			tempW = DT.FloatToInt((float)(1/WH)*tempH);
            		}
            	}
            	else{
            		if(tempW<avtLong+20){
            			tempW = avtLong+20;
            			tempH = DT.FloatToInt((float)tempW*WH);
            		}
            		
            		if(tempW>scrW){
            			tempW = scrW;
            			tempH = DT.FloatToInt((float)tempW*WH);
            		}
            	}
            	
				// The matrix scales from currentW x currentH to the clamped size; the surface is
				// filled black first so a larger earlier drawing does not stay visible.
				m.postScale((float)tempW/currentW, (float)tempH/currentH);

				Canvas mCanvas = mSurfaceHolder.lockCanvas();
				mCanvas.drawColor(Color.BLACK);
				mCanvas.drawBitmap(bmp, m, null);

				mSurfaceHolder.unlockCanvasAndPost(mCanvas);
				mSurfaceHolder.lockCanvas(new Rect(0,0,0,0));  
				mSurfaceHolder.unlockCanvasAndPost(mCanvas);   
		        
		        return false; 
		    }  
		  
		    /*
		     * 缩放结束回调这个方法
		     * 当放开两个手指或者一个的时候就不会在回调了，
		     * 换句话时，这个函数调用一次,缩放过程中这个函数就不会继续被调用了
		     */  
		    public void onScaleEnd(ScaleGestureDetector detector)  
		    {  
		    	// Scaling only changes the drawing matrix, not bmp, so this resets the base size
		    	// to the bitmap's own dimensions rather than the last drawn size.
		    	currentW = bmp.getWidth();
				currentH = bmp.getHeight();
		   
		    }  
		  
		}  
	
	/**
	 * Needs at least two pointers in the event; indexes 0 and 1 are the first two fingers.
	 */
	public float getDistance(MotionEvent event){
		float x=event.getX(1)-event.getX(0);  
		float y=event.getY(1)-event.getY(0);  
		return FloatMath.sqrt(x*x+y*y);  
	}
	
	private View.OnTouchListener movingEventListener=new View.OnTouchListener() {  
	
		// Last raw screen position of the dragging finger; raw coordinates are used because
		// layout() moves the view, which would shift view-relative ones under the finger.
		int lastX;
		int lastY;
		
    @Override 
    public boolean onTouch(View v, MotionEvent event) {
    	// The mask's position is read from its current layout on every event, replacing the
    	// centred values computed at load.
    	maskX = avtMask.getLeft();     
    	maskY = avtMask.getTop();
    	
        switch(event.getActionMasked()){
        case MotionEvent.ACTION_DOWN:  
        	moveMode = 1;
            lastX=(int)event.getRawX();  
            lastY=(int)event.getRawY(); 
            
            break;  
        case MotionEvent.ACTION_POINTER_DOWN: 
            startDist=getDistance(event);  
            // A pinch starts only with exactly two fingers more than 5 pixels apart, which also
            // keeps the later endDist/startDist division away from near-zero.
            if(event.getPointerCount() == 2 && startDist > 5f)
            {
            	moveMode = 2;
            }
              
            break;
        case MotionEvent.ACTION_MOVE:	
        	if(moveMode == 1)
        	{
	        	int dx=(int)event.getRawX()-lastX; //距离上次移动的距离  
	            int dy=(int)event.getRawY()-lastY; 
	            int left=v.getLeft()+dx;  //移动后左侧坐标
	            int top=v.getTop()+dy; //移动后上端坐标
	            int right=v.getRight()+dx;  //移动后右侧坐标
	            int bottom=v.getBottom()+dy;  //移动后下端坐标
	                  
	            // These four checks keep the view covering the mask: left and top stay at most the
	            // mask's left and top, and right and bottom stay at least its far edges. With
	            // maskX 120, maskW 480 and a 667-wide view, left stays within -67 to 120.
	            if(left>maskX)
	            { 
	                left=maskX ; 
	                right=left+v.getWidth();
	            }
	                  
	            if(right < (maskX + maskW))
	            {  
	                right= (maskX + maskW) ;  
	                left=right-v.getWidth();  
	            }
	                  
	            if(top>maskY)
	            {  
	                top=maskY;  
	                bottom=top+v.getHeight();                  
	            }  
	            
	            if(bottom< (maskY + maskH))
	            {
	                bottom= (maskY + maskH) ;  
	                top=bottom-v.getHeight();  
	            }
	              
	            v.layout(left, top, right, bottom);  
	                        
	            // The anchor advances on each move, so dx and dy are per-event deltas.
	            lastX=(int)event.getRawX();  
	            lastY =(int)event.getRawY();
        	}
        	else if(moveMode == 2)
            {
            	endDist = getDistance(event);
            	// The ratio is taken against the pinch's starting distance, and currentW/currentH
            	// are not changed here, so every move scales from the same base; the clamping
            	// matches onScale.
            	float scale = endDist/startDist;
            	
            	Matrix m=new Matrix();
            	
            	float WH = (float)currentH/(float)currentW;
				int tempW = DT.FloatToInt((float)currentW*scale);
            	int tempH = DT.FloatToInt((float)tempW*WH);

            	if(currentW>currentH){
            		if(tempH<avtLong+20){
            			tempH = avtLong+20;
            			tempW = DT.FloatToInt((float)(1/WH)*tempH);
            		}
            		
            		if(tempH>scrH){
            			tempH = scrH;
            			tempW = DT.FloatToInt((float)(1/WH)*tempH);
            		}
            	}
            	else{
            		if(tempW<avtLong+20){
            			tempW = avtLong+20;
            			tempH = DT.FloatToInt((float)tempW*WH);
            		}
            		
            		if(tempW>scrW){
            			tempW = scrW;
            			tempH = DT.FloatToInt((float)tempW*WH);
            		}
            	}
            	
				m.postScale((float)tempW/currentW, (float)tempH/currentH);

				Canvas mCanvas = mSurfaceHolder.lockCanvas();
				mCanvas.drawColor(Color.BLACK);
				mCanvas.drawBitmap(bmp, m, null);

				mSurfaceHolder.unlockCanvasAndPost(mCanvas);
				mSurfaceHolder.lockCanvas(new Rect(0,0,0,0));  
				mSurfaceHolder.unlockCanvasAndPost(mCanvas);            

            }
            break;  
        case MotionEvent.ACTION_POINTER_UP:
        	// Lifting one of two fingers ends the pinch; the other finger moves nothing until a new
        	// first touch.
        	moveMode = 0;
        	break;
        case MotionEvent.ACTION_UP:
        	// Lifting the last finger returns to drag mode for the next touch.
        	moveMode = 1;
            break;   
    	}
        	
        
        return true;  
      }  
	};

	public void onClickRotatePicture(View v){
		rotateDegree += 90;
		// rotateDegree cycles through 0, 90, 180 and 270.
		if(rotateDegree == 360)	
			rotateDegree = 0;
		
		Matrix m=new Matrix();

		// The drawing turns by rotateDegree and is moved back so its top-left corner stays at 0,0;
		// bmp itself is not rotated.
		m.setRotate(rotateDegree);
		// Example: turning a 667x500 bitmap by 90 degrees maps its bounds to x from -500 to 0 and
		// y from 0 to 667, so the translation adds 500 to x.
		RectF turned = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		m.mapRect(turned);
		m.postTranslate(-turned.left, -turned.top);

		Canvas mCanvas = mSurfaceHolder.lockCanvas();
		mCanvas.drawColor(Color.BLACK);
		mCanvas.drawBitmap(bmp, m, null);

		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
		mSurfaceHolder.lockCanvas(new Rect(0,0,0,0));  
		mSurfaceHolder.unlockCanvasAndPost(mCanvas);   
		
		
		// Each pair is swapped by sums and differences: W 667 and H 500 give H 1167, then W 500,
		// then H 667, so the scaling code works with the turned orientation.
		currentH = currentH + currentW;
		currentW = currentH - currentW;
		currentH = currentH - currentW;
		
		minH = minH + minW;
		minW = minH - minW;
		minH = minH - minW;
		
		bmpOriH = bmpOriH + bmpOriW;
		bmpOriW = bmpOriH - bmpOriW;
		bmpOriH = bmpOriH - bmpOriW;
		
	}
	
	public void onClickCancel(View v){
		// Drops the bitmap reference before finishing; the Back key does the same.
		bmp=null;
		finish();
	}
	
	//重写onKeyDown事件
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	if (keyCode==KeyEvent.KEYCODE_BACK){
    		bmp=null;
    		finish();
    		return true;
    	}
    	else
    	return super.onKeyDown(keyCode,event);
    }

    /**
     * Returns null when the file does not exist, when decoding fails, or when an exception is
     * caught.
     */
    private Bitmap getDiskBitmap(String pathString){
    	Bitmap bitmap = null;
    	try {
    		File file = new File(pathString);
    		if(file.exists()){
    			bitmap = BitmapFactory.decodeFile(pathString);
    			}
    	} catch (Exception e) {
    	e.printStackTrace();
    	}

    	return bitmap;
    }
}
