/*
 * Fills a grid with favorite contacts from a list of maps, each holding "name" and "udid", and
 * shows the name and a rounded profile picture fetched from the Facebook Graph picture URL for
 * that udid. While the static Contacts.Editable flag is on, each tile shows its delete button and
 * plays a rotate animation. In that mode a delete-button click, a tap or a long press removes the
 * entry at GridViewInterceptor.itemposition through Contacts.removeFavorite. Outside edit mode a
 * tap switches to the Contacts tab and opens the tapped contact's details. Any long press calls
 * Contacts.startEdit.
 */
package com.dalnodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnodex.easytalk.ClickGestureListener;
import com.dalnodex.easytalk.Contacts;
import com.dalnodex.easytalk.ImageHelper;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.R;
import com.dalnodex.ui.GridViewInterceptor;
import com.dalnodex.ui.ImageThreadLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimerTask;

public class FavoritesAdapter extends ArrayAdapter <Map <String, Object>> {
    private int         resId = 0;
    private ArrayList <Map <String, Object>> listitem;
    private LayoutInflater inflater;
    private Activity activity;
	private Context context;
	/**
	 * item is overwritten on every getView; the photo task below runs synchronously, so it still
	 * reads this position's map.
	 */
	private Map <String, Object> item;
	private Map <String, Object> deleteitem;
    private ImageThreadLoader imageLoader;
    private Bitmap cachedImage;
    private static final String TAG = "FavoritesAdapter";
    private Animation ani;
    
    private View view;

    // Constructor
    public FavoritesAdapter (Activity act, Context ctx, int layoutId, ArrayList <Map <String, Object>> data) {
        // Resource 0 is passed because getView inflates its own layout.
        super (ctx, 0, data);
        resId = layoutId;
        inflater = LayoutInflater.from(ctx);
        activity = act;
        context = ctx;
        listitem = data;
        
        // One animation instance is loaded once and shared by every tile.
        ani = AnimationUtils.loadAnimation(context, R.xml.ani_rotate);
    }

    public View getView (final int position, View convertView, ViewGroup parent) {
        view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.favorites_item , parent, false);
        }

        TextView name = (TextView) view.findViewById (R.id.favorites_name);
        final ImageView image = (ImageView) view.findViewById (R.id.favorites_photo);
        ImageView delete = (ImageView) view.findViewById (R.id.remove_favorite);
        FrameLayout layout = (FrameLayout) view.findViewById (R.id.favorite_item_layout);

        item = listitem.get(position);
        
        // Recycled tiles must have clearAnimation called in the else branch, or a tile reused
        // after leaving edit mode would keep rotating.
        if(Contacts.Editable) {
        	delete.setVisibility(View.VISIBLE);
        	delete.setClickable(true);

            layout.startAnimation(ani);
        }else {
        	layout.clearAnimation();
        	
        	delete.setVisibility(View.GONE);
        	delete.setClickable(false);
        }
        
        String fname = "";
        // A missing name shows as an empty string.
        if(item.get("name") != null) {
        	fname = item.get("name").toString();
        }
        
        // unescape doubled quotes stored in the database
        String shownName = "";
        // For example Rock''n becomes Rock'n.
        if(fname != null && (fname.contains("\"\"") || fname.contains("''")) ){
        	shownName = fname.replaceAll("\"\"", "\"").replaceAll("''", "'");
        }else{
        	shownName = fname;
        }

        name.setText(shownName);
        
        // Called directly rather than scheduled, so the photo request starts synchronously inside
        // getView.
        TimerTask timerTaskExp = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.v (TAG, "FavoritesAdapter: getView(), "+item.get("udid").toString ());

						// The map must hold a non-null udid, because toString is called on it.
						loadPhoto(activity, "http://graph.facebook.com/"+item.get("udid").toString ()+"/picture", image);
						cancel();//only load one time
					}
				});
			}
		};
		timerTaskExp.run();
		
		delete.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
            	// The entry removed is the one at the index GridViewInterceptor.itemposition holds
            	// at click time, not necessarily this tile's position.
            	deleteitem = listitem.get (GridViewInterceptor.itemposition);
        	    Contacts.removeFavorite(deleteitem, GridViewInterceptor.itemposition);
		        Log.v (TAG, "FavoritesAdapter: "+deleteitem.get ("name"));
            }
        });

        // Touches are routed to the gesture listener set below.
        view.setFocusable (false);
        view.setClickable (true);
        view.setLongClickable (true);
        // A new listener per bind captures this tile's position for the tap handler.
        view.setOnTouchListener (new gestureListener (listitem, position, activity));

        return view;
    }
    
    /**
     * The loader either returns a cached bitmap at once or returns null and delivers the bitmap
     * later through the listener. Until then, or after a malformed URL, the app icon is shown.
     * Every bitmap is shown with rounded corners. A late bitmap is shown only while the view still
     * waits for that URL, not after the view was reused for another tile.
     */
    public void loadPhoto (Activity activity, final String imageUrl, final ImageView imagePhoto) {
        // Cleared first so that a bitmap from an earlier call is never reused when the load fails.
        cachedImage = null;
        // The tag must be set before loading, because the callback compares it with its URL to
        // detect a reused view.
        imagePhoto.setTag(imageUrl);
        imageLoader = new ImageThreadLoader(context);
	
	    try {		
            cachedImage = imageLoader.loadImage(imageUrl, new ImageThreadLoader.ImageLoadedListener() {
			    public void imageLoaded(Bitmap imageBitmap) {
	                if (imageUrl.equals(imagePhoto.getTag()))
	                    imagePhoto.setImageBitmap(ImageHelper.getRoundedCornerBitmap(imageBitmap));
			    }                	
		    });
	    } catch (MalformedURLException e1) {	    	
	    }

	    if(cachedImage != null) {
	        imagePhoto.setImageBitmap(ImageHelper.getRoundedCornerBitmap(cachedImage));
	    }else {
		    cachedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
	        imagePhoto.setImageBitmap(ImageHelper.getRoundedCornerBitmap(cachedImage));
	    }
    }
    
	/**
	 * Translates raw touches into the tap and long-press actions through its GestureDetector.
	 */
	class gestureListener extends ClickGestureListener {
		private ArrayList<Map <String, Object>> favoriteList;
		private GestureDetector gd = new GestureDetector (this);
		private int position;
		private Activity act;
		public gestureListener (ArrayList<Map <String, Object>> list, int position,  Activity act) {
			// Long press must stay enabled, or onLongPress would never fire.
			gd.setIsLongpressEnabled (true);
			favoriteList = list;
			this.position = position;
			this.act = act;
		}

		public boolean onTouch (View v, MotionEvent event) {
			// The detector's result is returned, so a tap that onSingleTapUp handles counts as
			// consumed.
			return gd.onTouchEvent (event);
		}

		public boolean onSingleTapUp(MotionEvent e) {
			Log.i (TAG, "onSingleTapUp");
			// In edit mode a tap deletes the entry at GridViewInterceptor.itemposition, read from
			// the same list object passed in as favoriteList.
			if(Contacts.Editable) {
					deleteitem = listitem.get (GridViewInterceptor.itemposition);
            	    Contacts.removeFavorite(deleteitem, GridViewInterceptor.itemposition);
			        Log.v (TAG, "FavoritesAdapter: "+ deleteitem.get ("name"));
			}else {
					// The tab is switched and the page set to 3 before showContactDetails runs,
					// which receives 1 as the EasyTalk flag along with this activity and the
					// adapter's inflater.
					Luncher.tabHost.setCurrentTabByTag("Contacts");
					Luncher.contacts_current_page = 3;
			
					// showContactDetails
					Log.d(TAG,"udid="+favoriteList.get(position).get ("udid").toString ());
					String current_userid = favoriteList.get(position).get("udid").toString();
					Log.v(TAG,"current_userid = "+current_userid);
	                ((Contacts) Contacts.contactsActivity).showContactDetails(favoriteList.get(position).get("udid").toString (), 1, act, FavoritesAdapter.this.inflater);
			    }
			return true;
		}

		public void onLongPress(MotionEvent e) {
			Log.i (TAG, "onLongPress");
			// After a removal in edit mode, the call below still runs, because startEdit is not
			// inside this branch.
			if(Contacts.Editable) {
					deleteitem = listitem.get(GridViewInterceptor.itemposition);
            	    Contacts.removeFavorite(deleteitem, GridViewInterceptor.itemposition);
			        Log.v (TAG, "FavoritesAdapter: "+deleteitem.get("name"));
			}

            ((Contacts) Contacts.contactsActivity).startEdit();
		}

	}
}
