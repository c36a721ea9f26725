/*
 * Parses the JSON reply to an asynchronous Facebook friends request and places its "data" array in
 * static fields on Contacts. Then, on the UI thread, it marks friends as fetched and writes each
 * entry to the FriendsDB. Parsing runs on the thread that delivers the callback, while the toast
 * and all database inserts go through runOnUiThread.
 */
package com.dalnodex.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dalnodex.easytalk.Contacts;
import com.dalnodex.easytalk.FacebookAccount;
import com.dalnodex.easytalk.FriendsDB;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsRequestListener implements AsyncFacebookRunner.RequestListener{
	private Activity mActivity;
	public FriendsRequestListener(Activity activity) {
	        mActivity = activity;
	    }
	public void onIOException(IOException e) {
        
    }

    public void onFileNotFoundException(FileNotFoundException e) {
        
    }

    public void onMalformedURLException(MalformedURLException e) {
        
    }

    public void onFacebookError(FacebookError e) {
        
    }

    public void onComplete(String response) {
        try {
            Log.d("Facebook-Example", "Response: " + response.toString());
            JSONObject json = Util.parseJson(response);
            final JSONArray friends_list = json.getJSONArray("data");
            // Both static lists get the same JSONArray object, so a change made through one is
            // seen through the other.
            Contacts.mContactlist = friends_list;
            Contacts.noFavoritelist = friends_list;
            // On an empty array, get(0) throws JSONException, which the outer catch logs; the
            // lists are already set, but nothing is posted, so there is no toast and no insert.
            Log.d("Facebook-Example", "Response: " + friends_list.get(0).toString());
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, "Friends!", Toast.LENGTH_SHORT).show();
                   
                    Contacts.getFriends = true;
                    // The database is created only on the first response and reused afterwards.
                    if (Contacts.db == null)
    					Contacts.db = new FriendsDB(mActivity.getBaseContext());	
                    for (int i = 0; i < friends_list.length(); i++) {
                    	FacebookAccount facc = new FacebookAccount();
                    
    					// An entry missing "name" or "id" is skipped with a stack trace, and the
    					// loop goes on to the next one.
    					try {
    						facc.accountname = friends_list.getJSONObject(i).getString("name");
    						Log.v("Facebook-Example","Facebook-Example : " + facc.accountname);
    						facc.userid = friends_list.getJSONObject(i).getString("id");
    						facc.type = 0;
    						Contacts.db.insert(facc);
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}  
                    }
                }
                
            });
        
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            e.printStackTrace();
        }
    }

}
