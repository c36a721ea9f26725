/*
 * Shows a web login page in a dialog sized to 90% of the screen and turns each navigation the page
 * attempts into a completion callback. onCreate sizes the window, wires the close image, installs
 * a WebViewClient and loads the URL given to the constructor. The client parses every navigated
 * URL into a Bundle and hands it to the Facebook.DialogListener, so the listener must tell a
 * finished login apart from other redirects.
 */
package com.dalnodex.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.dalnodex.easytalk.Contacts;
import com.dalnodex.easytalk.R;

public class Login_dialog extends Dialog {
	
	private WebView login_facebook;
	private WebViewClient mWebClient;
	private Context mcontext;
	private String murl;
	private Facebook.DialogListener mListener;
	private ImageView quit;
	private String TAG = "Login_dialog";
	public Login_dialog(Context context, int theme,String url,Facebook.DialogListener listener) {
		super(context, theme);
		mcontext=context;
		murl=url;
		mListener=listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		// The screen size comes from the activity held in Contacts.contactsActivity, so that
		// static must be set before the dialog is created.
		WindowManager m = Contacts.contactsActivity.getWindowManager();
		Display d = m.getDefaultDisplay();
		Window w=getWindow();
		WindowManager.LayoutParams wl=w.getAttributes();
		wl.x=0;
		wl.y=0;
		// Example: on an 800 by 480 display the dialog becomes 720 by 432 pixels, anchored at x=0,
		// y=0.
		wl.height=(int)(d.getHeight()*0.9);
		wl.width=(int)(d.getWidth()*0.9);
		w.setAttributes(wl);
		
		login_facebook=(WebView)findViewById(R.id.login_facebook);
		quit=(ImageView) findViewById(R.id.quit_dialog);
		quit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Login_dialog.this.dismiss();
			}
		});
		this.mWebClient=new WebViewClient()
				{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Bundle values = Util.parseUrl(url);
					mListener.onComplete(values);
					Log.v(TAG, TAG + " : " + url);
					return true;
				}
				
				 @Override
		            public void onReceivedSslError(WebView view, 
		               SslErrorHandler  handler, SslError error) {
					 // Refuse pages with invalid certificates
					 handler.cancel();
		        }
				 @Override
				 public void onPageFinished(WebView view, String url) {
					 super.onPageFinished(view, url);
				 }
				 @Override
				 public void onPageStarted(WebView view, String url, Bitmap favicon) {
					 Log.d("Facebook-WebView","Webview loading URL: " + url);
					 super.onPageStarted(view, url, favicon);
				 }
				};
		login_facebook.getSettings().setJavaScriptEnabled(true);
		login_facebook.setWebViewClient(this.mWebClient);
		login_facebook.getSettings();
		login_facebook.loadUrl(murl);
		login_facebook.requestFocus();
	}
	
	@Override
	protected void onStop() {
		// The WebView is destroyed whenever the dialog stops, so it must not be used after this
		// point.
		login_facebook.destroy();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
}
