/*
 * Shows web pages in an activity inflated from the web_view layout, with refresh, forward, back,
 * share and close buttons found by resource-name lookups. The page comes from the launching
 * intent, either as a direct webUrl extra or as a webviewType plus param that setWebUrl turns into
 * an address. Both onCreate and onNewIntent resolve it and hand it to loadUrl, which posts the
 * load to the UI thread. The static sCurrInstance points at the live activity so
 * WebviewWrapper.loadWebviewUrl can redirect it. File picks requested by pages leave through
 * startActivityForResult and return in onActivityResult, which answers the pending uploadMessage
 * or mUploadMessage callback.
 */
package com.talletra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dw.util.DWLogger;

public class WebviewActivity extends Activity {

	final String TAG = "WebviewActivity";
	Button mRefreshBtn;
	Button mForwardBtn;
	Button mBackwardBtn;
	Button mShareBtn;
	Button mCloseBtn;

	String mWebUrl = null;
	String mSummonerId = null;
		
	/**
	 * Request code for the pre-Lollipop openFileChooser path; its pending callback,
	 * mUploadMessage, receives a single Uri.
	 */
	private final static int FILECHOOSER_RESULTCODE = 2;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * uploadMessage pairs with REQUEST_SELECT_FILE for onShowFileChooser on Lollipop and later,
	 * which delivers an array of Uris.
	 */
	public ValueCallback<Uri[]> uploadMessage;
	public static final int REQUEST_SELECT_FILE = 100;

	WebView mGeneralWebview;
	LinearLayout mRootLayout;
	/**
	 * Set in onCreate and read by WebviewWrapper.loadWebviewUrl; being static, it holds whichever
	 * instance was created last, and onDestroy clears it only when the WebView was found.
	 */
	public static WebviewActivity sCurrInstance;

	/**
	 * Applies settings and installs the chrome and view clients. It needs mGeneralWebview from
	 * onCreate and returns quietly if that lookup failed. Any exception skips the remaining
	 * settings and is only printed.
	 */
	private void configWebview() {
		if (mGeneralWebview == null) {
			return;
		}

		try {
			mGeneralWebview.setOverScrollMode(View.OVER_SCROLL_NEVER);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Removes JavaScript bridge objects that some system WebViews register by default,
				// so page scripts cannot call them.
				mGeneralWebview.removeJavascriptInterface("searchBoxJavaBridge_");
				mGeneralWebview.removeJavascriptInterface("accessibility");
				mGeneralWebview.removeJavascriptInterface("accessibilityTraversal");
			}

			WebSettings webSettings = mGeneralWebview.getSettings();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(false);
			}

			webSettings.setJavaScriptEnabled(true);

			webSettings.setPluginState(WebSettings.PluginState.ON);

			// Wide viewport with overview mode honours the page's viewport and zooms out so the
			// content width fits the screen.
			webSettings.setUseWideViewPort(true);
			webSettings.setSupportMultipleWindows(false);
			webSettings.setLoadWithOverviewMode(true);

			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			webSettings.setDisplayZoomControls(false);

			webSettings.setAllowFileAccess(false);

			
			// Pinch zoom stays available, while setDisplayZoomControls(false) hides the on-screen
			// zoom buttons.
			webSettings.setBuiltInZoomControls(true);

			webSettings.setSupportZoom(true);

			
			webSettings.setDatabaseEnabled(true);

			webSettings.setDomStorageEnabled(true);

			// LOAD_NO_CACHE makes every load, including the refresh button's reload, fetch from
			// the network.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(
						WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int densityDPI;

			densityDPI = dm.densityDpi;
			DWLogger.debug(TAG, "webviewactivity.densityDpi = " + densityDPI);
			// Picks the initial zoom from screen density: high, extra-high and TV get FAR, low
			// gets CLOSE, and medium or any other density (e.g. 480 dpi) gets MEDIUM.
			if (densityDPI == DisplayMetrics.DENSITY_HIGH) {							
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			} else if (densityDPI == DisplayMetrics.DENSITY_MEDIUM) {
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			} else if (densityDPI == DisplayMetrics.DENSITY_LOW) {
				
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			} else if (densityDPI == DisplayMetrics.DENSITY_XHIGH) {
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			} else if (densityDPI == DisplayMetrics.DENSITY_TV) { 								webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			} else { 														webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			}

			mGeneralWebview.setWebChromeClient(new WebChromeClient(){

				@Override
				public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams) {
					
					// Only one chooser request is kept. An earlier callback is answered with null
					// first, since an unanswered callback can stop later file inputs from working.
					if(uploadMessage != null){
						uploadMessage.onReceiveValue(null);
						uploadMessage = null;
					}
					
					uploadMessage = filePathCallback;
					
					Intent intent = fileChooserParams.createIntent();
					
					try{
						startActivityForResult(intent,REQUEST_SELECT_FILE);
					}catch(ActivityNotFoundException e){
						// When no app handles the intent, the callback is dropped, and false tells
						// the WebView this request was not taken.
						uploadMessage = null;
						Toast.makeText(WebviewActivity.this,
								"Cannot Open File Chooser", Toast.LENGTH_LONG)
								.show();
						return false;
					}
					
					return true;
				}
				
				public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
					openFileChooser(uploadMsg, "");
				}  
		  
				public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType) {  
					
					// Unlike onShowFileChooser, a new request is ignored while one is pending, so
					// that uploadMsg is never answered.
					if (mUploadMessage != null) return;
					
					mUploadMessage = uploadMsg;  
					try{
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
						i.addCategory(Intent.CATEGORY_OPENABLE);  
						i.setType("*/*");
						// The result arrives in onActivityResult under FILECHOOSER_RESULTCODE.
						WebviewActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);  
					}catch(Throwable t){
						t.printStackTrace();
					}
				} 

				
				public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType,String capture) {  
					 openFileChooser(uploadMsg,acceptType);  
				} 
				
				// The JS dialog overrides defer to the default handling, so alert, confirm and
				// prompt behave as in a plain WebChromeClient.
				@Override
				public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
					return super.onJsConfirm(view, url, message, result);					
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						JsResult result) {
					
					return super.onJsAlert(view, url, message, result);
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message,
						String defaultValue, JsPromptResult result) {
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}


			}) ;

			mGeneralWebview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					
					DWLogger.info(TAG, "onPageFinished");
					super.onPageFinished(view, url);
				 
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					
				    DWLogger.info(TAG, "onPageStarted");
				    DWLogger.info(TAG, "url="+url);
					super.onPageStarted(view, url, favicon);
					
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
					// On a load error the page is replaced with an empty HTML document, so the
					// WebView's built-in error page is not left showing.
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					
					DWLogger.info(TAG, "onReceivedError");
					try {
						mGeneralWebview.loadDataWithBaseURL(null, "", "text/html",
								"utf-8", null);
					} catch (Throwable t) {
							t.printStackTrace();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
				    DWLogger.debug(TAG, "webviewactivity.shouldOverrideUrlLoading = " + url);					

					// The default result lets the WebView itself follow every link, so navigation
					// stays inside this activity.
					return super.shouldOverrideUrlLoading(view, url);
				}

			});
		}catch (Throwable t) {
			t.printStackTrace();
		}

	}
	
	/**
	 * From Lollipop on, only REQUEST_SELECT_FILE is handled, and parseResult turns the result into
	 * a Uri array, or null on cancel. Below Lollipop, FILECHOOSER_RESULTCODE answers
	 * mUploadMessage with one Uri. Each path clears its callback so the next chooser request can
	 * proceed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		try{
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				if(requestCode != REQUEST_SELECT_FILE) return;
					if(uploadMessage == null) return;
						
				uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode,data));
				uploadMessage = null;
				
			}else{
				// Below Lollipop, any other request code shows an upload-failed toast.
				if(requestCode != FILECHOOSER_RESULTCODE) {
				Toast.makeText(WebviewActivity.this,"Failed to Upload Image", Toast.LENGTH_LONG).show();
				}else {			
					if(mUploadMessage ==null) return;			
					// A cancelled pick or one without data still answers the callback, with null.
					Uri result = data == null || resultCode != RESULT_OK ? null : data.getData(); 
					mUploadMessage.onReceiveValue(result);  
					mUploadMessage = null; 	
				}				
			} 	
		
		}catch(Throwable t){
			t.printStackTrace();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up by name through getIdentifier, so the layout must be named web_view
		// and contain each id used here. configWebview runs before the buttons are wired, and the
		// URL is loaded last, after sCurrInstance is set.
		int cid = getResources().getIdentifier("web_view", "layout", getPackageName()); 
		setContentView(cid);
		
		int generalWebviewID = getResources().getIdentifier("generalWebview", "id", getPackageName());
		try {
			mGeneralWebview = (WebView)findViewById(generalWebviewID);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		int rootID = getResources().getIdentifier("rootLayout", "id", getPackageName());
		mRootLayout = (LinearLayout)findViewById(rootID);
		
		configWebview();		

		int refreshBtnId = getResources().getIdentifier("refresh_btn","id",getPackageName()); 
		mRefreshBtn = (Button)findViewById(refreshBtnId);		
		mRefreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {		
				// Each navigation button acts only while the WebView exists and is visible, which
				// loadUrl ensures once it has run.
				if (mGeneralWebview != null && mGeneralWebview.getVisibility() == View.VISIBLE)
						mGeneralWebview.reload();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		int forwardBtnId = getResources().getIdentifier("forward_btn","id",getPackageName()); 
		mForwardBtn = (Button)findViewById(forwardBtnId);
		mForwardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (mGeneralWebview != null && mGeneralWebview.getVisibility() == View.VISIBLE)
						mGeneralWebview.goForward();
				} catch (Throwable e) {
					e.printStackTrace();
				}	
		}
		});
		
		int backwardBtnId = getResources().getIdentifier("backward_btn","id",getPackageName()); 
		mBackwardBtn = (Button)findViewById(backwardBtnId);
		mBackwardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (mGeneralWebview != null && mGeneralWebview.getVisibility() == View.VISIBLE)
						mGeneralWebview.goBack();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		

		int shareBtnId = getResources().getIdentifier("share_btn","id",getPackageName()); 
		mShareBtn = (Button)findViewById(shareBtnId);
		mShareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Share only notifies Unity with ShareCb, status 0 and empty data; no sharing is
				// done in this activity.
				Unity3DCallback.unity3dCallback(Unity3DCallback.ShareCb, 0, "");
			}
		});
		
		int closeBtnId = getResources().getIdentifier("close_btn","id",getPackageName()); 
		mCloseBtn = (Button)findViewById(closeBtnId);		
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   
				WebviewActivity.this.finish();
			   
			}
		});
		
		sCurrInstance = WebviewActivity.this;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A webviewType extra takes precedence over webUrl. With neither, mWebUrl stays null and
		// loadUrl hands null to the WebView inside its try block.
		if ( bundle.containsKey("webviewType")) {
			int webviewType = bundle.getInt("webviewType");
			String param = bundle.getString("param");
			setWebUrl(webviewType,param);
		} else if ( bundle.containsKey("webUrl")) {			
			mWebUrl = bundle.getString("webUrl");												
		}
		loadUrl(mWebUrl);
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Blanks the page and clears history, then detaches the WebView from its parent before
			// destroy(). WebviewClosedCb is sent to Unity afterwards even if this cleanup threw.
			if (mGeneralWebview != null) {
				mGeneralWebview.loadDataWithBaseURL(null, "", "text/html",
						"utf-8", null);
				mGeneralWebview.clearHistory();

				((ViewGroup) mGeneralWebview.getParent()).removeView(mGeneralWebview);
				mGeneralWebview.destroy();
				mGeneralWebview = null;
				sCurrInstance = null;
			}

		} catch (Throwable t) {
				t.printStackTrace();
		}
		
		Unity3DCallback.unity3dCallback(Unity3DCallback.WebviewClosedCb, 0, "");
	}
		
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent. The new address replaces the
		// current page in the same WebView instead of opening a second activity.
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		// -1 and "" stay only for the log line when the webUrl extra is used.
		int webviewType = -1;
		String param = "";
		if (bundle.containsKey("webviewType")) {
			webviewType = bundle.getInt("webviewType");
			param = bundle.getString("param");
			setWebUrl(webviewType,param);
		} else if ( bundle.containsKey("webUrl")) {
			mWebUrl = bundle.getString("webUrl");			
		}
		
		DWLogger.debug(TAG, "webviewActivity.onNewIntent" + webviewType + " params = "+ param+" url="+mWebUrl);
		loadUrl(mWebUrl);
	}
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// WebView pause and resume follow the activity's, but are skipped while mWebUrl is
			// empty, e.g. after webviewType 0.
			if ( mGeneralWebview != null && !TextUtils.isEmpty(mWebUrl) )
				mGeneralWebview.onPause();
		} catch (Throwable t) {			
				t.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if ( mGeneralWebview != null && !TextUtils.isEmpty(mWebUrl) )
				mGeneralWebview.onResume();
		} catch (Throwable t) {			
				t.printStackTrace();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including the return from a file chooser.
		UnicomWrapper.getInstance().fetchClientInfo();
		DWLogger.debug(TAG, "webviewActivity.onStart" + mWebUrl);
		
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Maps a webviewType to an address, with params appended as the sum_id query value. Types 1, 2
	 * and 3 pick portal pages, e.g. 2 with "42" ends in "hero?sum_id=42". Type 0 clears the
	 * address, and type 4 gives a host without scheme that loadUrl prefixes. Any other type leaves
	 * mWebUrl unchanged.
	 */
	private void setWebUrl(int webviewType,String params){
		
		DWLogger.debug(TAG, "webviewActivity.setWebUrl" + webviewType + " params = " + params);
		switch ( webviewType ) {
		case 0: {
			mWebUrl = "";
			break;
		}
		case 1: {		
			mWebUrl = "http://game-portal.example/inner/racePage?sum_id="+params;
			break;
		}
		case 2 : {
			mWebUrl = "http://game-portal.example/inner/hero?sum_id="+params;
			break;
		}
		case 3 : {
			
			mWebUrl = "http://game-portal.example/inner?sum_id="+params;
			break;
		}
		case 4 : {
			mWebUrl = "www.baidu.com";
			break;
		}
		}
		
	}
	
	public void loadUrl(final String s_url) {
	
		DWLogger.debug(TAG, "webviewActivity.loadUrl" + s_url);
		
		// mWebUrl is updated at once on the caller's thread, while the WebView work is posted to
		// the UI thread, so this can be called off the UI thread, as WebviewWrapper.loadWebviewUrl
		// does.
		mWebUrl = s_url;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mGeneralWebview == null) return;
				String t_url = s_url;
				try {
					// Making the WebView visible here enables the navigation buttons, which check
					// visibility.
					mGeneralWebview.setVisibility(View.VISIBLE);
					// addresses without a scheme are loaded over http
					if (!TextUtils.isEmpty(t_url) && !t_url.startsWith("http://") && !t_url.startsWith("https://")) {
						t_url = "http://" + s_url;
					}
					mGeneralWebview.loadUrl(t_url);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		
	}
	
}
