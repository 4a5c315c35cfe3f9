/*
 * Shows a full-screen portrait camera preview and takes one still picture on a button or
 * camera/search key press. The picture is rotated upright, saved as a JPEG in the files directory
 * of the activity registered through setGameActivity, and the activity then finishes with
 * RESULT_OK. The surface callback opens and releases the camera as the preview surface appears and
 * goes away, and changeCamera swaps between front and back cameras on the same surface. The camera
 * is kept in a static field shared by these paths, and each path stops and releases the open
 * camera before opening another. setGameActivity must run before this activity starts, because
 * screen size, toasts and the save path all come from the registered activity.
 */
package com.fenletro.app.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dw.common2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CameraActivity extends Activity {
	private static final String TAG = "DWLog_CameraActivity";
	private SurfaceView surfaceView;
	/**
	 * Filled only by setGameActivity, so both stay zero until it runs; the size choosers compare
	 * camera sizes against them.
	 */
	private static int screenWidth, screenHeight;
	private SurfaceHolder surfaceHolder;

	public static Activity mGameActivity = null;
	private Button btnSave;
	private Button btnChange;
	private Button btnBack;
	private File picture;
	private int cameraPosition = 1;//0代表前置摄像头，1代表后置摄像头
	private boolean isPhotoing = false;
	
	/**
	 * autoFocus needs a callback, but the focus result is ignored and takePic does not wait for
	 * it.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

		public void onAutoFocus(boolean success, Camera camera) {
		}
    }; 

	/**
	 * The display size is read once, here, from the host's default display.
	 */
	public static void setGameActivity(Activity activity) {
		mGameActivity = activity;
		DisplayMetrics dm = new DisplayMetrics();
		mGameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//自定义全屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature has to come before setContentView, which builds the window decor;
		// the platform throws if it comes after.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.camera);
		setupViews();
	}
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // The hardware camera and search keys act like the photo button, and returning true
	     // consumes them.
	     if(keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_SEARCH){  
	    	 CameraActivity.this.takePic();
	         return true;  
	     }  
	     return super.onKeyDown(keyCode, event);  
	 }

	private void setupViews() {
		surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		// Push buffers is the surface type older platform versions need for a camera preview;
		// newer versions set it themselves and ignore this call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		btnSave = (Button) findViewById(R.id.button_photo);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CameraActivity.this.takePic();

			}
		});
		btnChange = (Button) findViewById(R.id.button_change);
		btnChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CameraActivity.this.changeCamera();
			}
		});
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back leaves without a picture, so the caller gets RESULT_CANCELED and no intent.
				CameraActivity.this.setResult(CameraActivity.RESULT_CANCELED, null);
				CameraActivity.this.finish();

			}
		});
		

	}
	/**
	 * Static, so a camera left open by an earlier instance is still seen, and released, when a new
	 * surface is created.
	 */
	private static Camera sCamera;
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i(TAG, "====surfaceChanged");
			// Size changes do nothing here, because preview and picture sizes are set only when a
			// camera is opened.
			if (sCamera == null) {
				return;
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "surfaceCallback====");
			try {
				// Open Camera
				if(sCamera != null){
					if(null!=holder)
						holder.removeCallback(surfaceCallback);
					sCamera.setPreviewCallback(null);
					sCamera.stopPreview();
					sCamera.release();
					sCamera = null;
					
				}
				if(null!=holder)
					holder.addCallback(surfaceCallback);
				// Opens the default camera, the first back-facing one, which matches
				// cameraPosition starting at 1. An exception (for example, missing permission or a
				// busy camera) and a null return (no back camera) both lead to the toast and
				// finish below.
				sCamera = Camera.open();
			} catch (Exception e) {
				mGameActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mGameActivity,
								getString(R.string.camera_permission_error),
								Toast.LENGTH_LONG).show();
					}
				});
				
				CameraActivity.this.finish();
				return ;
			}
			if (sCamera == null) {
				mGameActivity.runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(mGameActivity,
								getString(R.string.camera_permission_error),
								Toast.LENGTH_LONG).show();
					}
				});
				CameraActivity.this.finish();

				return;
			}
			
			try {
				// Order matters: the surface is attached and the sizes are set while the preview
				// is stopped, since the preview size cannot change during a preview, and autoFocus
				// is valid only once the preview runs.
				sCamera.setPreviewDisplay(holder);
				if (sCamera != null) {
					sCamera.setDisplayOrientation(90);
					SetPictureSize(false);
					sCamera.startPreview();
					sCamera.autoFocus(mAutoFocusCallback);
					
					
				}
			} catch (Exception e) {
				// On failure the camera is released and left null, so later takePic calls find no
				// camera and do nothing.
				if (holder != null) {
					holder.removeCallback(surfaceCallback);
				}
				
				try {
					if (sCamera != null) {
						sCamera.setPreviewCallback(null);
						sCamera.release();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				sCamera = null;
				e.printStackTrace();
			}
			
		}

		// The camera is released whenever the surface goes away, so it is not held while the
		// activity is hidden. As when the camera is switched, the callback is added back after
		// the release, so the next surfaceCreated, when the activity is shown again, opens it.
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "====surfaceDestroyed");
			if (sCamera != null) {
				try {
					if (holder != null) {
						holder.removeCallback(surfaceCallback);
					}
					
					if (sCamera != null) {
						sCamera.setPreviewCallback(null);
						sCamera.stopPreview();
						sCamera.release();
						sCamera = null;
					}
					if (holder != null) {
						holder.addCallback(surfaceCallback);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};
	
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {
			// The file name is the same every time, so each capture overwrites the previous file.
			// The result intent carries an empty bundle, and the caller reads the image from this
			// path.
			picture = new File(mGameActivity.getFilesDir().getPath(),"zxingCaptureImg.jpg");
			Log.i(TAG, "camera activity fname="+CameraActivity.this.picture.getPath());
			try {
				try {
					Bitmap preBitmap = BitmapFactory.decodeByteArray(
							data, 0, data.length);

					Bitmap bitmap;
					// The saved image is turned 90 degrees for the back camera and 270 for the
					// front camera, to suit the portrait screen.
					if(CameraActivity.this.cameraPosition == 1){
						bitmap = adjustPhotoRotation(preBitmap, 90);
					}else{
						bitmap = adjustPhotoRotation(preBitmap, 270);
					}

					FileOutputStream fos = new FileOutputStream(picture.getPath());
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}

					// Only the rotated copy is left to free here, because adjustPhotoRotation has
					// already recycled the decoded original.
					bitmap.recycle();
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					CameraActivity.this.setResult(RESULT_OK,intent);
					CameraActivity.this.finish();
				}catch(Exception e){
					// The picture was not saved: the activity stays open and the user can press again.
					isPhotoing = false;
					e.printStackTrace();
				}
			} catch (Throwable e) {
				throw e;
			}
			

			// The platform stops the preview after takePicture, so it is restarted here. This also
			// runs after a failed save, which leaves the camera ready for another press.
			try {
				if(sCamera!=null){
					sCamera.startPreview();
					sCamera.autoFocus(mAutoFocusCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	};


	/**
	 * Makes the same choice as getOpimalPreviewSize, but over the supported picture sizes.
	 */
	private Camera.Size getOpimalPictureSizes() {
		List<Camera.Size> sizes = sCamera.getParameters().getSupportedPictureSizes();
		if (sizes != null) {
			float[] ratios = new float[sizes.size()];
			for (int i = 0; i < sizes.size(); i++) {
				ratios[i] = 1.0f * sizes.get(i).width / sizes.get(i).height;
				if (sizes.get(i).width * screenHeight == sizes.get(i).height
						* screenWidth
						&& sizes.get(i).width <= screenWidth
						&& sizes.get(i).height <= screenHeight) {
					Log.i(TAG, "getOpimalPictureSizes i =" + i + "  w = " + sizes.get(i).width + " h = " + sizes.get(i).height);
					return sizes.get(i);
				}
			}
			int sel = findApproximateIndex(ratios);
			return sizes.get(sel);
		}
		return null;
	}

	/**
	 * Returns the first size, in the camera's list order, whose ratio equals the screen's exactly
	 * and which fits inside the screen; cross-multiplying avoids float rounding, e.g. screen
	 * 720x1280 and size 360x640 give 360*1280 = 640*720 = 460800. Otherwise it takes the closest
	 * ratio from findApproximateIndex, and returns null only when the list is null.
	 */
	private Camera.Size getOpimalPreviewSize() {
		List<Camera.Size> sizes = sCamera.getParameters().getSupportedPreviewSizes();
		if (sizes != null) {
			float[] ratios = new float[sizes.size()];
			for (int i = 0; i < sizes.size(); i++) {
				ratios[i] = 1.0f * sizes.get(i).width / sizes.get(i).height;
				if (sizes.get(i).width * screenHeight == sizes.get(i).height
						* screenWidth
						&& sizes.get(i).width <= screenWidth
						&& sizes.get(i).height <= screenHeight) {
					
					Log.i(TAG, "getOpimalPreviewSize i =" + i + "  w = " + sizes.get(i).width + " h = " + sizes.get(i).height);
					return sizes.get(i);
				}
			}

			int sel = findApproximateIndex(ratios);
			return sizes.get(sel);
		}
		return null;
	}

	/**
	 * Picks the index whose width/height ratio is nearest the screen's. For example, screen
	 * 720x1280 gives 0.5625; ratios 1.778 (1280x720) and 1.333 (640x480) differ by 1.215 and
	 * 0.771, so 640x480 wins. Ties keep the earlier index, and the middle index survives only if
	 * every difference is 10 or more.
	 */
	private int findApproximateIndex(float[] ratios) {
		float dratio = 10;
		float dr = 1.0f * screenWidth / screenHeight;
		int i = ratios.length / 2;
		for (int j = 0; j < ratios.length; j++) {
			float d = Math.abs(ratios[j] - dr);
			if (d < dratio) {
				dratio = d;
				i = j;
			}
		}
		Log.i(TAG, "findApproximateIndex final sel i =" + i);
		return i;
	}

	private void takePic() {
		// This drops repeated presses from the button and the camera key while a capture is
		// already pending. A press that takes no picture, or a picture that is not saved, clears it.
		if (isPhotoing) {
			return;
		}
		isPhotoing = true;
		Log.i(TAG, "takePic");
		try {

			if (sCamera != null) {
				sCamera.takePicture(null, null, pictureCallback);
			} else {
				isPhotoing = false;
			}

		} catch (Exception e) {
			isPhotoing = false;
			e.printStackTrace();
		}
	}

	/**
	 * Sets JPEG output and the preview and picture sizes, then resizes the SurfaceView to the
	 * wrapper's width with a height that follows the preview's aspect. Any exception is only
	 * logged.
	 */
	void SetPictureSize(boolean isChanging) {

		try {
			Camera.Parameters p = sCamera.getParameters();
			p.setPictureFormat(ImageFormat.JPEG);//设置图片格式 
			Camera.Size ssize = getOpimalPreviewSize();
			if(null!=ssize)
				p.setPreviewSize(ssize.width, ssize.height);
			Camera.Size size = getOpimalPictureSizes();
			if (null != size) {
				p.setPictureSize(size.width, size.height);
			}

			sCamera.setParameters(p);
		
			
			ViewGroup.LayoutParams pp = surfaceView.getLayoutParams();
			RelativeLayout pLayout = (RelativeLayout) findViewById(R.id.wrapper);
			int h = pLayout.getHeight();
			int w = pLayout.getWidth();

				pp.width = w;
				// The display is turned 90 degrees, so the preview's width runs down the screen. A
				// wrapper 720 wide and a 640x480 preview give 720*640/480 = 960 high, with integer
				// division truncating.
				pp.height = pp.width * ssize.width / ssize.height;

		
			surfaceView.setLayoutParams(pp);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rotates about the bitmap's centre, and createBitmap sizes the result to the rotated bounds,
	 * so 90 or 270 swaps width and height. The input is recycled in every case, so callers must
	 * not use it afterwards; null comes back when memory runs out.
	 */
	Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {

		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);
		
		try {

			return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					m, true);
		} catch (OutOfMemoryError ex) {
			return null;
		} finally {
			bm.recycle();
		}

	}

	/**
	 * 切换前后置摄像头
	 */
	private void changeCamera() {
		// Walks the cameras in index order and switches to the first one facing opposite the
		// current cameraPosition; when there is no such camera, nothing changes.
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras(); // 得到摄像头的个数

		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo); // 得到每一个摄像头的信息
			if (cameraPosition == 1) {
				// 现在是后置，变更为前置
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 代表摄像头的方位，目前有定义值两个分别为CAMERA_FACING_FRONT前置和CAMERA_FACING_BACK后置
					try {
						// 释放老的摄像头
						if (sCamera != null) {
							if (null != surfaceHolder)
								surfaceHolder.removeCallback(surfaceCallback);
							sCamera.setPreviewCallback(null);
							sCamera.stopPreview();
							sCamera.release();
							sCamera = null;
						}
						if (null != surfaceHolder)
							surfaceHolder.addCallback(surfaceCallback);
						sCamera = Camera.open(i);
						if (sCamera != null) {
							sCamera.setPreviewDisplay(surfaceHolder);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						if (sCamera != null) {
							sCamera.setDisplayOrientation(90);
							SetPictureSize(true);
							sCamera.startPreview();
							sCamera.autoFocus(mAutoFocusCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This branch sets cameraPosition after both try blocks, whatever they threw;
					// the back-camera branch below sets it only when its try block completes.
					cameraPosition = 0;
					break;
				}
			} else {
				// 现在是前置， 变更为后置
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {// 代表摄像头的方位，目前有定义值两个分别为CAMERA_FACING_FRONT前置和CAMERA_FACING_BACK后置
					try {
						// 释放老的摄像头
						if (sCamera != null) {
							if (null != surfaceHolder)
								surfaceHolder.removeCallback(surfaceCallback);
							sCamera.setPreviewCallback(null);
							sCamera.stopPreview();
							sCamera.release();
							sCamera = null;
						}
						if (null != surfaceHolder)
							surfaceHolder.addCallback(surfaceCallback);
						sCamera = Camera.open(i);
						if (sCamera != null) {
							sCamera.setPreviewDisplay(surfaceHolder);
							// Here the sizes are set before setDisplayOrientation, both while the
							// preview is still stopped.
							SetPictureSize(false);
							sCamera.setDisplayOrientation(90);
							sCamera.startPreview();
							sCamera.autoFocus(mAutoFocusCallback);
						}
						cameraPosition = 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}
}
