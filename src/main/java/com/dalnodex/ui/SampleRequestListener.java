/*
 * Handles the reply to an asynchronous request for the user's own Facebook profile. It copies the
 * JSON fields into a new FacebookAccount, starts loading the profile picture into the given
 * ImageView, and then, on the UI thread, greets the user and publishes the account as
 * Settings.fbAccount_log. Each failure callback, and each JSON or Facebook error caught while
 * parsing, sets Settings.SyncFinish to 1; the success path leaves it unchanged.
 */
package com.dalnodex.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dalnodex.easytalk.FacebookAccount;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.Settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleRequestListener implements AsyncFacebookRunner.RequestListener
{
    private Activity mActivity;
    private ImageView mImageView;
    /**
     * Replaced with a fresh object on each onComplete and read later by the runnables posted to
     * the UI thread.
     */
    private FacebookAccount fbAccount;
    public SampleRequestListener(Activity activity,ImageView imageview) {
       
        mActivity = activity;
        mImageView = imageview;
    }

    public void onIOException(IOException e) {
    	Settings.SyncFinish = 1;
    }

    public void onFileNotFoundException(FileNotFoundException e) {
    	Settings.SyncFinish = 1;
    }

    public void onMalformedURLException(MalformedURLException e) {
    	Settings.SyncFinish = 1;
    }

    public void onFacebookError(FacebookError e) {
    	Settings.SyncFinish = 1;
    }

    public void onComplete(String response) {

    	fbAccount = new FacebookAccount();
        	
        try {
        	
            Log.d("Facebook-Example", "Response: " + response.toString());
            JSONObject json = Util.parseJson(response);
            // A missing field, including "timezone" (read as an int), throws JSONException and
            // jumps to the catch below; the partly filled account is then not published.
            final String name = json.getString("name");
            fbAccount.accountname = json.getString("name");
            fbAccount.firstname = json.getString("first_name");
            fbAccount.lastname = json.getString("last_name");
            fbAccount.updatetime = json.getString("updated_time");
            fbAccount.userid = json.getString("id");
            fbAccount.timezone = json.getInt("timezone");
            // The picture address is built only from the user id, appended to the graph host
            // before a "/picture" path.
            fbAccount.userphotourl = "http://graph.facebook.com/"+fbAccount.userid+"/picture";
            TimerTask tt = new TimerTask() {
            	public void run() {
            		mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                        	Luncher.loadPhoto(mActivity, fbAccount.userphotourl, mImageView);       		
                        }
                    });
            	}
            };
            // run() is called directly rather than scheduled on a Timer, so the task runs at once
            // on the callback thread and only posts the photo load to the UI thread.
            tt.run();
          
            
            Log.w("Facebook-Example", "Facebook udid: " + fbAccount.userid);
            // Settings.fbAccount_log is assigned on the UI thread after the toast, so code reading
            // it sees the new account only once this runnable has run.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, "Hello there, " + name + "!", Toast.LENGTH_SHORT).show();
                    Settings.fbAccount_log = fbAccount;
                }
            });
        
        } catch (JSONException e) {
            Log.w("Facebook-Example", "JSON Error in response");
           
            Settings.SyncFinish = 1;
        } catch (FacebookError e) {
            Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            Settings.SyncFinish = 1;
        }
    }
}
