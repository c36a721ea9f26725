package com.dalnodex.easytalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.dalnodex.adapter.ContactsClickAdapter;
import com.dalnodex.adapter.ContactsListAdapter;
import com.dalnodex.adapter.FavoritesAdapter;
import com.dalnodex.adapter.FavoritesAddAdapter;
import com.dalnodex.ui.GridViewInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Activity for the contacts tab. It holds a contact list with an A-Z/# side index, a favorites
 * grid and contact detail pages, and it imports device contacts into FriendsDB. Most state is
 * static so other classes can reach it, and contactsActivity is valid from onCreate until
 * onDestroy. Luncher.contacts_current_page tells the pages apart: 0 list, 1 favorites, 2 select or
 * non-EasyTalk detail, 3 single EasyTalk detail.
 */
public class Contacts extends ListActivity
{
	private ContactsClickAdapter easytalk_adapter; 
	private ContactsClickAdapter email_adapter;
	private ContactsClickAdapter phone_adapter; 
	private ContactsClickAdapter ab_email_adapter;
	private ContactsClickAdapter ab_phone_adapter; 
	
	/**
	 * Shared by the scroll listener, the letter index and changeHeadersPosition. Whoever replaces
	 * it closes the old cursor first, as loadContacts and showAddMenu do.
	 */
	public static Cursor contactCursor = null;
	
	private ListView contacts_list;
	private ListView contacts_index;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private Bitmap cachedImage;
	/**
	 * Delay in milliseconds before the letter overlay is hidden after scrolling stops or after an
	 * index tap.
	 */
	private long LETTER_HIDE_DELAY = 500L;
	private static boolean mShowing;
	private char mPrevLetter = Character.MIN_VALUE;
	/**
	 * 27 labels, A to Z then "#". The index row position is the array index.
	 */
	private static String[] mStrings;

	public static ArrayList<String> contact_email;
	public static ArrayList<String> contact_phone;
	public static ArrayList<String> ab_contact_email;
	public static ArrayList<String> ab_contact_phone;
	
	public static ArrayList<String> easytalk_list;
	public static Activity contactsActivity;
	private static Context contacts_context;
	private static int contacts_position = 0;
	
	public static ContactsListAdapter contactsListAdapter;
	private static PopupWindow menuWindow;
	private static View layout;
	private static LayoutInflater inflater;

	private static View contacts_view;
	private static View contact_main;
	private static View contact_easytalk;
	private static View contact_noneasytalk;
	private static View favorites_view;
	private static View current_view = null;
	
	private Button menuShowAll;
	private Button menuShowEasyTalk;
	private Button menuCancel;
	private static boolean showEasyTalkOnly = false;
	private Button add_done;
	private Button cancel_add;
	public static boolean getFriends = false;
	
	private static boolean menu_display = false;
	private static boolean mReady = true;
	
	public static FriendsDB db = null;
	
	private static String messageReceiver = "";
	private static String messageSubject = "";
	private static String messageBody = "";
	
	public static boolean isFavId = false;
	private Handler handler = new Handler();
	public static boolean isMainLayout = true;
	public static boolean Editable = false;
	public static boolean add_display = false;
	
	public static ArrayList<Map<String, Object>> favoriteItems;  //示意图存放的List
	public static ArrayList<Map<String, Object>> editlist = new ArrayList<Map<String, Object>>();

	public static boolean shownoFavorite = false;
	public static ArrayList<FacebookAccount> favoritelist = new ArrayList<FacebookAccount>();
	public static FavoritesAdapter       favoritesAdapter; //适配器
	private static GridViewInterceptor  gridview;
	public static JSONArray mContactlist;
	public static JSONArray noFavoritelist;
	public static String current_userid = null;

    public static Facebook mFacebook;
    public static AsyncFacebookRunner mAsyncRunner;
    
	private static GridViewInterceptor.DropListener onDrop = null;
	private SharedPreferences preferences = null;
	
    private LinearLayout favorites_layout;
    
    private LinearLayout easytalk_favorites_layout;
	
	private static final String TAG = "Contacts";
	public static final String NAVIGATION_CONTACTS = "Contacts";
	public static final String NAVIGATION_SETTING = "Setting";
	public static final String NAVIGATION_FAVORITES = "favorites";
	private static int[] size;
	private ListView add_favorite_list;
	private FavoritesAddAdapter favoritesAddAdapter;
	private ListView favorite_index;
	private TextView searchtips_tv;
	/**
	 * Last scroll state the list reported. DisapearThread hides the overlay only while it is still
	 * 0 (idle).
	 */
	private static int scrollState;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Typing on the keyboard starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		//Check onNewIntent() method 
		handleSearchQuery(getIntent());
		
		contactsActivity = this;
		
		contacts_position = 0;
		preferences = getSharedPreferences("UDID",Activity.MODE_PRIVATE);

		contacts_context = getBaseContext();
		inflater = (LayoutInflater)contacts_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		size = new int[27];
		
		// db is static and kept across instances; contactsIntoDBHandler may already have created
		// it.
		if(db == null)
			db = new FriendsDB(Contacts.this);
		
		mStrings = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I",
				"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
				"V", "W", "X", "Y", "Z", "#" };
		contact_email = new ArrayList<String>();
		contact_phone = new ArrayList<String>();
		ab_contact_email = new ArrayList<String>();
		ab_contact_phone = new ArrayList<String>();

    	easytalk_list = new ArrayList<String>();

    	// initFavorite runs last, so the favorites layout is the content view when onCreate
    	// returns and current_view points to it.
    	initContacts();
    	initFavorite();
	}
	
	public void initContacts() 
	{
		System.out.println("initContacts()");
		
		contacts_view = inflater.inflate(R.layout.contacts, null);
		this.setContentView(contacts_view);
		current_view = contacts_view ;
		
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		contacts_list = (ListView) findViewById(android.R.id.list); 
		contacts_index =(ListView)findViewById(R.id.contacts_index);
		searchtips_tv = (TextView) findViewById(R.id.searchtips_tv);
		
		mDialogText = (TextView) inflater.inflate(R.layout.contact_dialog, null);
		mDialogText.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,// 以应用程序的方式定义
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);// 若取消FLAG_NOT_FOCUSABLE 或FLAG_NOT_TOUCHABLE弹出的窗口将拦截点击事件,黑色区域
		mWindowManager.addView(mDialogText, lp);

		contacts_index.setVerticalScrollBarEnabled(false);
		CharAdapter adapter = new CharAdapter(this, mStrings);
		contacts_index.setAdapter(adapter);

		// Loads only when the contacts page is current; onResume loads it again for page 0.
		if(Luncher.contacts_current_page == 0){
			loadContacts();
		}
		
		final DisapearThread disapearThread = new DisapearThread();

		// Drives the floating letter overlay: it is shown while the list scrolls and hidden 500 ms
		// after scrolling stops.
		contacts_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Contacts.scrollState = scrollState;
				// 0 is SCROLL_STATE_IDLE. Any hide already queued is removed first, so only one is
				// pending.
				if (scrollState == 0) {
					handler.removeCallbacks(disapearThread);
					handler.postDelayed(disapearThread,LETTER_HIDE_DELAY);
					// Saved for loadContacts, which reopens the list at this row. The +1 puts it
					// one row below the first visible one.
					contacts_position = contacts_list.getFirstVisiblePosition() + 1;
				} else {
					mDialogText.setVisibility(View.VISIBLE);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.i("test", "firstVisibleItem = " + firstVisibleItem
						+ ", visibleItemCount = " + visibleItemCount
						+ ", totalItemCount = " + totalItemCount);

				// only a touch scroll drives the letter; an index jump keeps the letter tapped
				if (Contacts.scrollState == 0)
					return;

				String SORT_KEY = "";
				String SORT_KEY_PRE = "";

				// Compares the sort keys of the last visible row and the row above it. For
				// example, firstVisibleItem 10 and visibleItemCount 8 read rows 17 and 16. The
				// letter changes only when the two keys differ; equal or empty keys hide it. This
				// moves the shared contactCursor, so no other reader may rely on its position.
				if (contactCursor != null && contactCursor.getCount() > 0) {
					// 当前view最后显示的item的位置索引值
					int position = firstVisibleItem + visibleItemCount;

					if (contactCursor.moveToPosition(position - 1)) {
						SORT_KEY = contactCursor.getString(contactCursor
								.getColumnIndex(Data.SORT_KEY_PRIMARY));
					}

					// With one row visible, position - 2 is -1, moveToPosition fails and
					// SORT_KEY_PRE stays "".
					if (contactCursor.moveToPosition(position - 2)) {
						SORT_KEY_PRE = contactCursor.getString(contactCursor
								.getColumnIndex(Data.SORT_KEY_PRIMARY));
					}

					if ("".equals(SORT_KEY) || SORT_KEY.equals(SORT_KEY_PRE)) {
						mDialogText.setVisibility(View.INVISIBLE);
					} else {
						String str = String.valueOf(SORT_KEY.charAt(0));
						mDialogText.setText(str);
					}

				} else {
					mDialogText.setVisibility(View.INVISIBLE);
				}
			}

		});
		
		
		// Jumps the list to the first row whose sort key starts with the tapped letter, ignoring
		// case, and shows that letter for 500 ms.
		contacts_index.setOnItemClickListener(new AdapterView.OnItemClickListener() {

           	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
		           	   long arg3) {
	            	String index = mStrings[arg2];
				 // mReady is false from onPause until onResume, so taps in that window do nothing.
				 if(mReady){
	
				 if(!mShowing && index.charAt(0)!=	mPrevLetter ) 
	
				 {
					mShowing = true;
					mDialogText.setVisibility(View.VISIBLE); 
				 }
				 mDialogText.setText(index);
				 int position = -1;

				 String SORT_KEY = "";
				 if(contactCursor != null && contactCursor.getCount() > 0){
					 contactCursor.moveToPosition(-1);
					 while(contactCursor.moveToNext())
					 {
						 SORT_KEY = contactCursor.getString(contactCursor.getColumnIndex(Data.SORT_KEY_PRIMARY));
						 Log.d("test","position = "+contactCursor.getPosition()+"; index = "+index+"; SORT_KEY = "+SORT_KEY);
						 
						 if(index.equalsIgnoreCase(String.valueOf(SORT_KEY.charAt(0))))
						 {
							 position = contactCursor.getPosition();
							 break;
						 }
					 } 
				 }

				 // position -1 means no match, and the list is left where it is.
				 if(position != -1)
					 contacts_list.setSelectionFromTop(position, 0);

				 new Handler().postDelayed(new Runnable()
				 {
					 public void run() {												
						Contacts.this.removeWindow();
					 }
				 }, LETTER_HIDE_DELAY);
				 }
			}
		});		
	
	}//initContacts
	
	@Override
    protected void onResume ()
    {
		super.onResume();
        // A new receiver is registered on every resume, for ACTION_SMS_SEND only. onPause
        // unregisters it (a tab switch pauses this page without stopping it).
        sendReceiver = new SMSReceiver();
        IntentFilter sendFilter = new IntentFilter(ACTION_SMS_SEND);
        registerReceiver(sendReceiver, sendFilter);
        
        mReady = true;
        shownoFavorite =  false;
        
    	// Page 1 refetches favorites and page 0 reloads the list; detail pages keep their content.
    	if(Luncher.contacts_current_page == 1){ //favorites
        	fetchFavoriteFriends();
        }
    	else
    	if(Luncher.contacts_current_page == 0){ //contacts
    		loadContacts();
		}
    
		// A detail page that was showing is rebuilt from the udid and iseasytalkuser stored in the
		// "UDID" preferences, with no other activity or inflater.
		if(!isMainLayout){
			String uid = preferences.getString("udid", "");
			boolean iseasytalk = preferences.getBoolean("iseasytalkuser", false);
			Log.v(TAG,"udid="+uid+" ,iseasytalkuser="+iseasytalk);
			if(iseasytalk){
				showContactDetails(uid,1,null,null);
			}else{
				showContactDetails(uid,0,null,null);
			}
		}
		
		// isFavId false means the contact shown is not a favorite, so the add-to-favorites rows
		// appear again.
		if(!isFavId){
			if(favorites_layout != null)
				favorites_layout.setVisibility(View.VISIBLE);
			if(easytalk_favorites_layout != null)
				easytalk_favorites_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True if any row for userid has isfavorite = 1. A user has one row per email or phone, so all
	 * rows are checked. No rows gives false, and the cursor is closed on both paths.
	 */
	public boolean isFavoriteUser(String userid){
		
		boolean isFavorite = true;
		Cursor cursor = db.query(null, "userid = ?",new String[]{userid}, null);
		
		while(cursor.moveToNext())
		{
			int is_favorites = cursor.getInt(cursor.getColumnIndex("isfavorite"));
			if(is_favorites == 1) {
				cursor.close();
				return isFavorite;
			}
		}
		
		if(cursor != null)
			cursor.close();
		
		return !isFavorite;
	}
	
	/**
	 * showEasyTalkOnly true loads only rows with iseasytalkuser = 1; false loads every row with an
	 * account name. The old cursor is closed before the new one takes its place.
	 */
	public void loadContacts(){
		
		Log.v(TAG,"loadContacts():showEasyTalkOnly = "+showEasyTalkOnly);
		if(showEasyTalkOnly){
			if(contactCursor != null){
				Log.i("test", "----------findEasytalkUser contactCursor != null");
				contactCursor.close();
			}
			contactCursor = findEasytalkUser();
			// With no EasyTalk rows, the previous adapter is set again and the list is placed at
			// contacts_position.
			if(contactCursor != null && contactCursor.getCount() > 0){
				Log.v(TAG,"easytalk_user_account = "+contactCursor.getCount());
				createContactsAdapter(contactCursor);
			}
			
			contacts_list.setAdapter(contactsListAdapter);
			contacts_list.setSelectionFromTop(contacts_position, 0);
		}
		else{
			if(contactCursor != null){
				Log.i("test", "----------fetchFriends contactCursor != null");
				contactCursor.close();
			}
				
			contactCursor = fetchFriends();
			// With no rows nothing is set, and the list keeps its adapter.
			if(contactCursor != null && contactCursor.getCount() > 0){
				Log.v(TAG,"user_account = "+contactCursor.getCount());
				createContactsAdapter(contactCursor);
	
				contacts_list.setAdapter(contactsListAdapter);
				contacts_list.setSelectionFromTop(contacts_position, 0);
			}
			else{
				Log.v(TAG,"contactCursor is null. There is no contacts in friendsDB");
			}

		}
	}

	public void setMainView(){
		isMainLayout = true;
		contactsActivity.setContentView(contacts_view);
	}
	    
	/**
	 * In this order: hide the overlay, stop index taps, leave edit mode, then close the add popup
	 * and drop the selections held in editlist.
	 */
	protected void onPause() {
		Log.i("test", "Contacts -----> onPause");
		super.onPause();
		// Matches the registerReceiver in onResume.
		unregisterReceiver(sendReceiver);
		
		removeWindow();
		
		mReady = false;
		
		if(Editable)
		{
			Log.i("test", "Contacts -----> onPause : stopEdit()");
			stopEdit();
			Editable = false ;
		}
		
		if(add_display)
		{
			menuWindow.dismiss();
			shownoFavorite =  false ;
			editlist.clear();

			add_display = false;
		}
		
		if(mDialogText != null)
			mDialogText.setVisibility(View.INVISIBLE);
		
	}
	/**
	 * Closes the shared db and clears contactsActivity. Static helpers that use contactsActivity,
	 * such as sendEmailMessage, must not run after this.
	 */
	protected void onDestroy(){
		
		Log.i("test", "Contacts -----> onDestroy");
		super.onDestroy();
    	
		mReady = false;
		
		if(db != null)
			db.close();
		
		contactsActivity = null;
		contacts_position = 0;
		
	} 

	protected void onStop() {
		Log.i("test", "Contacts -----> onStop");

		mContactlist = null;
		super.onStop();
	}
	

    /**
     * Always returns true, so every key is consumed here, including keys it does not handle. Menu
     * toggles the popup for the current page. Back closes, in this order, the contacts menu, the
     * add popup or edit mode, and otherwise switches to the Recents tab. Popup buttons call this
     * with a null event to close themselves, so event must not be read.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		
    		Log.i("Contacts", "Contacts Luncher.contacts_current_page = " + Luncher.contacts_current_page);
    		
    		if(Luncher.contacts_current_page == 1){ //favorites
    			
    			if (!add_display ) {
    				showAddMenu();
    			}
    			else {
    				
    				menuWindow.dismiss();
    				shownoFavorite =  false ;
    				editlist.clear();
    				
    				add_display = false;
    			}
    			
    		}
    		else
    		if(Luncher.contacts_current_page == 0){ //contacts
	    		if (!menu_display ) {
					showMenu();
				}else {
					menuWindow.dismiss();
					menu_display = false;
				}
    		}
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(menu_display){
				Log.v(TAG,"Contacts : menu is "+menu_display);
				menuWindow.dismiss();
				menu_display = false;
			}else
			if (add_display){
				menuWindow.dismiss();
				shownoFavorite =  false ;
				editlist.clear();
				add_display = false;
			}else
			if(Editable) {
				stopEdit();
				Editable = false;
			}
			else{
				((Luncher)Luncher.luncherActivity).Change_Recents_title(0);
		    	Luncher.tabHost.setCurrentTabByTag("Recents");
			}
		}
		return true;
	}

    /**
     * Shows rows whose account name begins with searchName. The adapter is replaced even when
     * nothing matches, and searchtips_tv is shown in that case. contactCursor is left as it was.
     */
    public void searchContactsFromName(String searchName){
    	
    	Cursor c = friendsByPrefix(searchName,false);
		
		createContactsAdapter(c);
		contacts_list.setAdapter(contactsListAdapter);
		
		if(c == null || c.getCount() == 0){
			searchtips_tv.setVisibility(View.VISIBLE);
		}
		else
			searchtips_tv.setVisibility(View.GONE);
    	
    }
	
    private void handleSearchQuery(Intent queryIntent) {
        final String queryAction = queryIntent.getAction();
        if(Intent.ACTION_SEARCH.equals(queryAction)) {
        	onSearch(queryIntent);
        } 
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	// Stores the new intent so later getIntent calls see this search rather than the launch
    	// intent.
    	setIntent(intent);
    	//the query has been received. 
    	//Note that we can receive a new intent while still running
    	handleSearchQuery(intent);
    }

    /**
     * The query is only echoed in a toast.
     */
    private void onSearch(Intent intent) {
        String queryString = intent.getStringExtra(SearchManager.QUERY);
        //show a Toast 
        Toast.makeText(Contacts.this, queryString, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Builds a new popup each time it opens. Only the switch button for the mode not currently
	 * shown is visible. Both switch buttons and Cancel close the popup through onKeyDown, which
	 * relies on menu_display being true and the contacts page being current. Each switch closes
	 * contactCursor and puts its new cursor in its place.
	 */
	private void showMenu() 
	{
		
		layout = inflater.inflate(R.layout.menu_contacts, null);
		menuWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuWindow.setAnimationStyle(R.style.PopupAnimation);// 动画效果
		// 这里设置显示menuWindow
		menuWindow.showAtLocation(contacts_view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		menuShowAll = (Button) layout.findViewById(R.id.contacts_show_allfriends);
		menuShowEasyTalk = (Button) layout.findViewById(R.id.contacts_show_easytalkonly);
		menuCancel = (Button) layout.findViewById(R.id.contacts_cancel);
		
		menuShowAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				if(contactCursor != null)
					contactCursor.close();
				Cursor c = contactCursor = fetchFriends();
				// The adapter is replaced only when there are rows; the mode flag changes either
				// way.
				if(c != null && c.getCount() > 0){
					createContactsAdapter(c);
					contacts_list.setAdapter(contactsListAdapter);
				}
				showEasyTalkOnly = false;
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});
		
		menuShowEasyTalk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				 
				if(contactCursor != null)
					contactCursor.close();
				Cursor c = contactCursor = findEasytalkUser();
				createContactsAdapter(c);
				contacts_list.setAdapter(contactsListAdapter);
				
				showEasyTalkOnly = true;
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});
		
		menuCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});
		
		if(showEasyTalkOnly){
			 
			menuShowEasyTalk.setVisibility(View.GONE);
			menuShowAll.setVisibility(View.VISIBLE);
		}else{
			menuShowAll.setVisibility(View.GONE);
			menuShowEasyTalk.setVisibility(View.VISIBLE);
		}
		
		menu_display = true;
	
	}


	/**
	 * A Runnable posted on the handler, not a thread. It hides the overlay only if the list is
	 * still idle, so scrolling again within 500 ms keeps the letter up.
	 */
	private class DisapearThread implements Runnable {
		  public void run() {
			  if(Contacts.scrollState == 0){
					mDialogText.setVisibility(View.INVISIBLE);
			  }
		
		  }
	
	} 
	
	/**
	 * mShowing is set by an index tap and cleared here; the overlay is hidden only in that case.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * from lists three column names and to lists four view ids; ContactsListAdapter decides how
	 * they pair.
	 */
	private void createContactsAdapter(Cursor cur){

		String[] from = new String[] { "userphoto","accountname","iseasytalkuser"};
		int[] to = new int[] { R.id.alpha,R.id.contact_photo,R.id.contact_name,R.id.is_easytalk};

		contactsListAdapter = new ContactsListAdapter(contactsActivity, contacts_context, R.layout.contact_row, cur, from, to);
	
	}//createContactsAdapter
	
	/**
	 * Groups named rows into 27 buckets by the upper-cased first letter of the account name. 'A'
	 * to 'Z' go to 0 to 25 and anything else to 26. For example, "bob" gives 'B' - 'A' = 1, and
	 * "9lives" gives '9' - 'A' = -8, so it lands in bucket 26. Each item maps "name" to the userid
	 * and "info" to a FacebookAccount. An empty cursor returns an empty map and leaves c open.
	 * Otherwise all 27 keys are present, some with empty lists, and c is closed.
	 */
	public Map<Integer,LinkedList<Map<String, Object>>> getLinkedListMap(Cursor c)
	{
		int idx;
		String displayName;
		String id;
		int iseasytalk;
		byte[] userphoto;
		Map<String, Object> item;
		char ch;
		
		Map<Integer,LinkedList<Map<String, Object>>> map = new HashMap<Integer,LinkedList<Map<String, Object>>>();
		
		ArrayList<LinkedList<Map<String, Object>>> list = new ArrayList<LinkedList<Map<String, Object>>>();
		for (int i = 0; i <= 26; i++) 
		{
			LinkedList<Map<String, Object>> list0 = new LinkedList<Map<String, Object>>();
			
			list.add(list0);
		}
			
		if(c.moveToFirst())
		{
			do
			{
				int idColumn = c.getColumnIndex("userid");
				int accountNameIndex = c.getColumnIndex("accountname");
				id = c.getString(idColumn);
				displayName = c.getString(accountNameIndex);
				if (displayName != null && !"".equals(displayName)) {
					
					FacebookAccount facc = new FacebookAccount();
					
					facc.userid = id;
					facc.accountname = displayName;
					
					// Only the first row with iseasytalkuser set supplies the EasyTalk flag and
					// the photo; rows flagged 0 are passed over.
					Cursor cur = db.query(null, "userid = ?",new String[]{id}, null);
					while(cur.moveToNext()){
						iseasytalk = cur.getInt(cur.getColumnIndex("iseasytalkuser"));
						if(iseasytalk == 0) continue;
						facc.iseasytalkuser = 1;
						userphoto = cur.getBlob(cur.getColumnIndex("userphoto"));
						if(userphoto != null){
							facc.hasuserphoto = 1;
							facc.userphoto = userphoto;
						}
						break;
					}
					cur.close();
					
					// Without a stored photo the bundled head image is used, so every item carries
					// photo bytes.
					if(facc.hasuserphoto == 0){
					  Bitmap cachedImage = BitmapFactory.decodeResource(getResources(), R.drawable.head);
	      		      byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
	      		      facc.userphoto = imageByte;
					}
				     
				     item = new HashMap<String, Object>();
				     item.put("name", id);
				     item.put("info",facc);
				     
					 ch = displayName.toUpperCase().charAt(0);
					 idx = ch - 'A';
					 if ((idx < 0) || (idx > 25)) 
							idx = 26;
					 
					 LinkedList<Map<String, Object>> list0 = list.get(idx);
					 list0.add(item);
					
				}else{
					Log.v("Contacts","Contacts: getLinkedListMap(), empty displayName");
				}
			}
			while (c.moveToNext());
		}
		else
		{
			return map;
		}
		
		for (int i = 0; i <= 26; i++) 
			map.put(i, list.get(i));
		
		c.close();
		
		return map;
	}
	
	/**
	 * 27 labels, "A" to "Z" then "#", in the same order as mStrings and the buckets of
	 * getLinkedListMap.
	 */
	public List<String> getIndexData() { // use for easy talk contacts

		List<String> data = new ArrayList<String>();

		Log.v(TAG,"Contacts: getIndexData()");
		
		char ch = 'A';
		String str;
		for (int i = 0; i < 26; i++)
		{
			str = Character.toString(ch);
			data.add(str);
			ch++;
		}
		data.add("#");

		return data;
	}
	
	private Cursor fetchFriends() {
		 
	    String selection = "accountname IS NOT NULL";
		Cursor c = db.queryContacts(selection);
		
		return c;
	}
	
	/**
	 * The prefix is bound as an argument with "%" appended, so "jo" becomes LIKE 'jo%' and matches
	 * names beginning with "jo". A "%" or "_" inside pfx acts as a wildcard. isNewMsg true matches
	 * emailorphone instead of accountname.
	 */
	public Cursor friendsByPrefix(String pfx,boolean isNewMsg) {
	        
    	Log.v(TAG,"Contacts: friendsByPrefix(), pfx = "+pfx);
    
        String selection = null;
        if(!isNewMsg){
        	selection = "accountname LIKE ?";
        }else{
        	selection = "emailorphone LIKE ?";
        }
        String argu = new StringBuilder().append(pfx).append("%").toString();
        //query Distinct in order to remove duplicate rows
        Cursor cur = db.queryDistinct(null, selection, new String[]{argu}, null);
        
        return cur;
	}
	
	public Cursor findEasytalkUser() {
		 
	    String selection = "accountname IS NOT NULL AND iseasytalkuser = 1";
		Cursor c = db.queryContacts(selection);
		return c;
	}
	
	/**
	 * Detail page for one EasyTalk address. When activity is set and differs from
	 * contactsActivity, the page is built into that activity with newInflater; otherwise it goes
	 * into this one with the static inflater. isSingle false marks a call from the select page and
	 * makes page 3 current.
	 */
	private void EasyTalkUserMainLayout(FacebookAccount facc,final boolean isSingle,
			final Activity activity,LayoutInflater newInflater)
	{
		final String userid = facc.userid;
		final String easytalk_id = facc.easytalkid;
		final String firstName = facc.firstname;
		final String lastName = facc.lastname;
		final String remoteName = facc.accountname;
		final int hasUserPhoto = facc.hasuserphoto;
		final byte[] photoByte = facc.userphoto;
		final int is_easytalk = facc.iseasytalkuser;
		int is_favorite = facc.isfavorite;
        final String emailOrPhone = facc.emailorphone;
        final String sortkey = facc.sort_key;
		
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), remoteName = "+remoteName);
		// The shown name is the part before the first "@", so "name@host" becomes "name". Doubled
		// quotes are then collapsed, so O''Brien shows as O'Brien.
		String displayName = "";
	    if(!"".equals(remoteName) && remoteName != null)
	    	displayName = remoteName.split("@")[0];
	    
	    if(displayName.contains("\"\"") || displayName.contains("''")){
	    	displayName = displayName.replaceAll("\"\"", "\"");
	    	displayName = displayName.replaceAll("''", "'");
	    }
		
	    Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), easytalk_id = "+easytalk_id);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), userid = "+userid);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), firstName = "+firstName);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), lastName = "+lastName);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), hasuserphoto = "+hasUserPhoto);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), photoByte = "+photoByte);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), is_easytalk = "+is_easytalk);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), is_favorite = "+is_favorite);
        Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), emailOrPhone = "+ emailOrPhone);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), sortkey = "+sortkey);
		Log.v(TAG,"Contacts: EasyTalkUserMainLayout(), remoteName = "+remoteName);
		
		Activity myActivity = contactsActivity;
		
		if(activity != null && activity != contactsActivity){ 
			myActivity = activity;
			contact_main = newInflater.inflate(R.layout.contact_main, null);
		}else{
			contact_main = inflater.inflate(R.layout.contact_main, null);
		}
		
		myActivity.setContentView(contact_main);
		
	    favorites_layout = (LinearLayout)myActivity.findViewById(R.id.favorites_layout);
	    
	    ImageView con_image = (ImageView)myActivity.findViewById(R.id.fb_con_image);
	    TextView con_name = (TextView)myActivity.findViewById(R.id.fb_con_name);
	    TextView con_phone = (TextView)myActivity.findViewById(R.id.fb_con_phoneoremail);
	    TextView add_favorites = (TextView)myActivity.findViewById(R.id.add_favorites);
	    
		LinearLayout fb_con_call = (LinearLayout) myActivity.findViewById(R.id.fb_con_call);
		LinearLayout fb_con_sms = (LinearLayout) myActivity.findViewById(R.id.fb_con_sms);
		// With hasuserphoto other than 1, the image from the layout stays.
		if(hasUserPhoto == 1){

			cachedImage = ImageHelper.changeByteToBitmap(photoByte);
            con_image.setImageBitmap(ImageHelper.getRoundedCornerBitmap(cachedImage));
		}
		
        con_name.setText(displayName);
		con_phone.setText(emailOrPhone);
        
        // Already a favorite: the add row is hidden, and isFavId tells onResume to keep it hidden.
        if(isFavoriteUser(facc.userid)){
            isFavId = true;
            favorites_layout.setVisibility(View.GONE);
     	}

		// Appends a copy of this account to the favorites. favoriteindex is the current list size,
		// so it lands last. sort_key falls back to the pinyin of the account name when none is
		// stored. favoritesAdapter must exist, which initFavorite in onCreate ensures.
		add_favorites.setOnClickListener(new View.OnClickListener() {  //添加到favorites
        
            public void onClick(View arg0) {
            	
        		isFavId = true;
            	Log.v("Contacts","Contacts: EasyTalkUserMainLayout(), add_favorites.onClick()");
 
 				FacebookAccount facc = new FacebookAccount();
 				int size = Contacts.favoritelist.size();
 				
 				facc.userid = userid;
 				facc.easytalkid = easytalk_id;
 				facc.firstname = firstName;
 				facc.lastname = lastName;
 				facc.accountname = remoteName;
 				facc.hasuserphoto = hasUserPhoto;
 				facc.userphoto = photoByte;
 				facc.iseasytalkuser = is_easytalk;
 				facc.isfavorite = 1;
 				facc.favoriteindex = size;
 				facc.emailorphone = emailOrPhone;
 				    
 			    if(sortkey != null && !sortkey.equals("")){
 			    	facc.sort_key = sortkey;
 			    }
     			else if(!"".equals(remoteName) && remoteName != null){
     				facc.sort_key = Consts.Methods.getPinYin(remoteName);
     			}
 			    
 			    Log.v("Contacts","Contacts: Add To Favorites, sortkey = "+sortkey); 
 			    
 				db.updateUserToFavorites(facc);
 				favoritelist.add(size, facc);

 				Editable = false;
 				favoritesAdapter.notifyDataSetChanged();
 				
 				favorites_layout.setVisibility(View.GONE);
            }
        });	

		// Switches to the Calls tab, then calls by easytalk_id rather than by the shown
		// emailOrPhone.
		fb_con_call.setOnClickListener(new View.OnClickListener() {

		           public void onClick(View arg0) {
		        	   Log.v(TAG,"ContactsEasyTalkUserMainLayout(): makeCall(emailOrPhone)" + emailOrPhone);
		        	   Luncher.tabHost.setCurrentTabByTag("Calls");
		        	   ((DialPadActivity)DialPadActivity.dialActivity).makeCall(easytalk_id, remoteName, true);
		           }
		       });
	
			fb_con_sms.setOnClickListener(new View.OnClickListener() {
				
			        public void onClick(View arg0) {
			        	Log.v(TAG,"ContactsEasyTalkUserMainLayout():easytalk_id="+easytalk_id+",phone="+emailOrPhone);
			        	((DialPadActivity)DialPadActivity.dialActivity).sendSMS(easytalk_id,remoteName,true);
			        }
		   });
			
			
			if(isSingle){//from recents
				if(Luncher.contacts_current_page == 2)
					((Luncher)Luncher.luncherActivity).Change_Contacts_title(2);
				else
					((Luncher)Luncher.luncherActivity).Change_Contacts_title(3);
			}else{
				Luncher.contacts_current_page = 3;
				((Luncher)Luncher.luncherActivity).Change_Contacts_title(3);
			}
		}
		
		
		/**
		 * Page for an EasyTalk user with more than one address. Its three lists are bound directly
		 * to the static easytalk_list, contact_email and contact_phone, which showContactDetails
		 * fills before calling this. Tapping an EasyTalk address opens the single-address page for
		 * it. Tapping an email sends an invitation, and tapping a phone offers a call or an SMS
		 * invitation.
		 */
		private void EasyTalkUserSelectLayout(FacebookAccount facc,final Activity activity,
				LayoutInflater newInflater){
			
			final String userid = facc.userid; 
			final String easytalkid = facc.easytalkid;
			final String firstName = facc.firstname;
			final String lastName = facc.lastname;
			final String remoteName = facc.accountname;
			final int hasUserPhoto = facc.hasuserphoto;
			final byte[] photoByte = facc.userphoto;
			final int is_easytalk = facc.iseasytalkuser;
        	final String emailOrPhone = facc.emailorphone;
        	final String sortkey = facc.sort_key;
			
		    String displayName = "";
		    if(!"".equals(remoteName) && remoteName != null)
		    	displayName = remoteName.split("@")[0];
		    if(displayName.contains("\"\"") || displayName.contains("''")){
		    	displayName = displayName.replaceAll("\"\"", "\"");
		    	displayName = displayName.replaceAll("''", "'");
		    }
		    final String dn = displayName;
		    
			Activity myActivity = contactsActivity;
			
			if(activity != null && activity != contactsActivity){ 
				myActivity = activity;
				contact_easytalk = newInflater.inflate(R.layout.contact_easytalk, null);
			}else{
				contact_easytalk = inflater.inflate(R.layout.contact_easytalk, null);
			}
			
			myActivity.setContentView(contact_easytalk);
			
			easytalk_favorites_layout = (LinearLayout)myActivity.findViewById(R.id.easytalk_favorites_view);
		    TextView add_easytalk_favorites = (TextView)myActivity.findViewById(R.id.add_easytalk_favorites);
		    ListView easytalk_listview = (ListView)myActivity.findViewById(R.id.easytalk_list);
			ListView email_listview = (ListView)myActivity.findViewById(R.id.email_list);
			ListView phone_listview = (ListView)myActivity.findViewById(R.id.phone_list);
			
			// The EasyTalk list uses the "email" parameters, which have no top margin; only the
			// phone list gets one.
			easytalk_listview.setLayoutParams(getListParams(easytalk_list.size(),"email"));
		    email_listview.setLayoutParams(getListParams(contact_email.size(),"email"));
		    phone_listview.setLayoutParams(getListParams(contact_phone.size(),"phone"));
			
			
			easytalk_adapter = new ContactsClickAdapter(Contacts.this, R.layout.easytalklist, easytalk_list);
		    email_adapter = new ContactsClickAdapter(Contacts.this, R.layout.emaillist, contact_email);
		    phone_adapter = new ContactsClickAdapter(Contacts.this, R.layout.phonelist, contact_phone);
		    
			easytalk_listview.setAdapter(easytalk_adapter);
			email_listview.setAdapter(email_adapter);
			phone_listview.setAdapter(phone_adapter);
			
			ImageView con_image = (ImageView)myActivity.findViewById(R.id.con_image);
		    TextView con_name = (TextView)myActivity.findViewById(R.id.con_name);
			
			if(hasUserPhoto == 1){
				cachedImage = ImageHelper.changeByteToBitmap(photoByte);
	            con_image.setImageBitmap(ImageHelper.getRoundedCornerBitmap(cachedImage));
			}
			
			con_name.setText(displayName);
			
			 
			if(isFavoriteUser(facc.userid)){
	            isFavId = true;
	            easytalk_favorites_layout.setVisibility(View.GONE);
	     	}
			
			add_easytalk_favorites.setOnClickListener(new View.OnClickListener() {//添加到easytalk favorites
	            
	            public void onClick(View arg0) {
	            	
	            	isFavId = true;
	            	Log.v("Contacts","Contacts: EasyTalkUserSelectLayout(), add_easytalk_favorites.onClick()");
	 
	 				FacebookAccount facc = new FacebookAccount();
	 				int size = Contacts.favoritelist.size();
	 				
	 				facc.userid = userid;
	 				facc.firstname = firstName;
	 				facc.easytalkid = easytalkid;
	 				facc.lastname = lastName;
	 				facc.accountname = remoteName;
	 				facc.hasuserphoto = hasUserPhoto;
	 				facc.userphoto = photoByte;
	 				facc.iseasytalkuser = is_easytalk;
	 				facc.isfavorite = 1;
	 				facc.favoriteindex = size;
	        		facc.emailorphone = emailOrPhone;
	        		
	        		if(sortkey != null && !sortkey.equals("")){
	 			    	facc.sort_key = sortkey;
	 			    }
	     			else if(!"".equals(remoteName) && remoteName != null){
	     				facc.sort_key = Consts.Methods.getPinYin(remoteName);
	     			}

	 			    Log.v("Contacts","Contacts: Add To Favorites, sortkey = "+sortkey); 
	 			    
	 				db.updateUserToFavorites(facc);
	 				favoritelist.add(size, facc);
	 				
	 				Editable = false;
	 				favoritesAdapter.notifyDataSetChanged();
	 				
	 				easytalk_favorites_layout.setVisibility(View.GONE);
	 				
	            }
	        });	
			
			// Looks up the easytalkid of the tapped address from the first row with that
			// emailorphone, then opens the main page with isSingle false.
			easytalk_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ListView listView=(ListView)parent;
					String emailorphone = (String)listView.getItemAtPosition(position);
					
					String selection = "emailorphone = ?";
					Cursor cur = db.query(null, selection, new String[]{emailorphone}, null);
					cur.moveToFirst();
					String easytalk_id = cur.getString(cur.getColumnIndex("easytalkid"));
					cur.close();
					
					FacebookAccount facc = new FacebookAccount();
					facc.userid = userid;
					facc.firstname = firstName;
    				facc.lastname = lastName;
    				facc.hasuserphoto = hasUserPhoto;
    				facc.userphoto = photoByte;
    				facc.iseasytalkuser = 1;
    				facc.emailorphone = emailorphone;
    				facc.easytalkid = easytalk_id;
    				facc.accountname = remoteName;
    				
    				EasyTalkUserMainLayout(facc,false,activity,inflater);
				}
	    	});
			
			
			email_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ListView listView=(ListView)parent;
					String email = (String)listView.getItemAtPosition(position);
					sendEmailInvitation(email);
				}
	    	});
			
			// Final copy for the listener, so the dialog is created on the activity that shows the
			// page.
			final Activity activity1 = myActivity;
			phone_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ListView listView=(ListView)parent;
					String phone = (String)listView.getItemAtPosition(position);
					
					PhoneCallChooseDialog phoneCallDialog = new PhoneCallChooseDialog(activity1,R.style.dialog,phone,dn);
					phoneCallDialog.show();
					
				}
	    	});
				
			Luncher.contacts_current_page = 2;
			((Luncher)Luncher.luncherActivity).Change_Contacts_title(2);
			
		}
		
		/**
		 * Page for a contact without EasyTalk. It lists the contact's plain emails and phones from
		 * ab_contact_email and ab_contact_phone, and each tap leads to an invitation or a call.
		 */
		private void NonEasyTalkUserLayout(FacebookAccount facc,Activity activity,
				LayoutInflater newInflater)
		{
			int hasUserPhoto = facc.hasuserphoto;
			byte[] photoByte = facc.userphoto;
			String remoteName = facc.accountname;
			
		    String displayName = "";
		    if(!"".equals(remoteName) && remoteName != null)
		    	displayName = remoteName.split("@")[0];
		    if(displayName.contains("\"\"") || displayName.contains("''")){
		    	displayName = displayName.replaceAll("\"\"", "\"");
		    	displayName = displayName.replaceAll("''", "'");
		    }
			final String dn = displayName;
		    
			Activity myActivity = contactsActivity;
			
			if(activity != null && activity != contactsActivity){ 
				myActivity = activity;
				contact_noneasytalk = newInflater.inflate(R.layout.contact_noneasytalk, null);
			}else{
				contact_noneasytalk = inflater.inflate(R.layout.contact_noneasytalk, null);
			}
			
			myActivity.setContentView(contact_noneasytalk);
			
			ListView ab_emaillist = (ListView)myActivity.findViewById(R.id.ab_email_list);
			ListView ab_phonelist = (ListView)myActivity.findViewById(R.id.ab_phone_list);
			
			
			ab_emaillist.setLayoutParams(getListParams(ab_contact_email.size(),"email"));
			ab_phonelist.setLayoutParams(getListParams(ab_contact_phone.size(),"phone"));
			
			ab_email_adapter = new ContactsClickAdapter(Contacts.this, R.layout.emaillist, ab_contact_email);
			ab_phone_adapter = new ContactsClickAdapter(Contacts.this, R.layout.phonelist, ab_contact_phone);
			
			ab_emaillist.setAdapter(ab_email_adapter);
			ab_phonelist.setAdapter(ab_phone_adapter);
			
		    ImageView ab_con_image = (ImageView)myActivity.findViewById(R.id.ab_con_image);
		    TextView ab_con_name = (TextView)myActivity.findViewById(R.id.ab_con_name);
			
			if(hasUserPhoto == 1){

		        cachedImage = ImageHelper.changeByteToBitmap(photoByte);
				ab_con_image.setImageBitmap(ImageHelper.getRoundedCornerBitmap(cachedImage));
				
			}
		    
			ab_con_name.setText(displayName);
			
			final Activity activity1 = myActivity;
			ab_phonelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ListView listView=(ListView)parent;
					String phone = (String)listView.getItemAtPosition(position);
					
					PhoneCallChooseDialog phoneCallDialog = new PhoneCallChooseDialog(activity1,R.style.dialog,phone,dn);
					phoneCallDialog.show();
					
				}
	    	});
			
			ab_emaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ListView listView=(ListView)parent;
					String email = (String)listView.getItemAtPosition(position);
					
					sendEmailInvitation(email);
					
				}
	    	});
			
			Luncher.contacts_current_page = 2;
			((Luncher)Luncher.luncherActivity).Change_Contacts_title(2);
		}
		
		/**
		 * Entry point for a contact's detail page. The shared address lists are cleared first
		 * because the layouts bind adapters straight to them. For an EasyTalk user, rows with
		 * iseasytalkuser = 1 go to easytalk_list, and the rest are split into phones and emails by
		 * IsPhoneNumber. One address or none opens the single page; more open the select page. For
		 * example, one EasyTalk row, one phone row and one email row give three addresses and the
		 * select page with one entry per list. activity and inflater may both be null, because
		 * inflater is used only together with a different activity.
		 */
		public void showContactDetails(String userid,int isEasytalkUser,
				Activity activity,LayoutInflater inflater){
			
			String emailorphone;
			int isEasytalk;
		
			Log.v(TAG,"Contacts: showContactDetails(), userid = "+userid+", isEasytalkUser = "+isEasytalkUser);
			
			((Luncher)Luncher.luncherActivity).hideSoftInput(Luncher.search_edit);
			
			contact_email.clear();
			contact_phone.clear();
			ab_contact_email.clear();
			ab_contact_phone.clear();
			
			if(easytalk_list != null)
				easytalk_list.clear();
			
			ArrayList<String> emailorphone_list = new ArrayList<String>();
			
			String selection = "userid = ?";
			Cursor cur = db.query(null, selection, new String[]{userid}, null);
			
			Log.i("test", " showContactsDetails accounts :" + cur.getCount() + " ; userid = " + userid);
			
			if(isEasytalkUser == 1){
			
				while(cur.moveToNext()){
					isEasytalk = cur.getInt(cur.getColumnIndex("iseasytalkuser"));
					emailorphone = cur.getString(cur.getColumnIndex("emailorphone"));
					
					if(emailorphone != null && !"".equals(emailorphone)){
						emailorphone_list.add(emailorphone);
						if(isEasytalk == 1){
							easytalk_list.add(emailorphone);
						}else{
							if(Consts.Methods.IsPhoneNumber(emailorphone))
								contact_phone.add(emailorphone);
							else
								contact_email.add(emailorphone);
						}
					}else{
						Log.v(TAG,"Contactsempty email or phone for userid = "+userid);
					}
				}
				
				 // Every non-empty address counts here, EasyTalk or not, in choosing between the
				 // two pages.
				 if(emailorphone_list.size() <= 1){
					
					 cur.moveToFirst();
					 FacebookAccount facc = db.get(cur);
					 EasyTalkUserMainLayout(facc,true,activity,inflater);
			   
				}else{
				
					Cursor c = db.query(null, "userid = ? and iseasytalkuser = ?",
							new String[]{userid,"1"}, null);
					c.moveToFirst();
					FacebookAccount facc = db.get(c);
					EasyTalkUserSelectLayout(facc,activity,inflater);
					
				    c.close();
				 
				}
			}
			 else{
				while(cur.moveToNext()){
					emailorphone = cur.getString(cur.getColumnIndex("emailorphone"));
					if("".equals(emailorphone)){
						Log.v(TAG,"Contactsempty email or phone for userid = "+userid);
						continue;
					}
					
					if(Consts.Methods.IsPhoneNumber(emailorphone))
						ab_contact_phone.add(emailorphone);
					else
						ab_contact_email.add(emailorphone);
				}
					
				cur.moveToFirst();
				FacebookAccount facc = db.get(cur);
				NonEasyTalkUserLayout(facc,activity,inflater);
			}
			
			cur.close();
		}

		/**
		 * "email" gives full width, wrapped height and 10-pixel side margins. "phone" adds a
		 * 10-pixel top margin, and any other type returns null.
		 */
		private LinearLayout.LayoutParams getListParams(int itemCount,String type){
			
			LinearLayout.LayoutParams listparams = null;
			
			if("email".equals(type)){
				listparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listparams.leftMargin = 10;
				listparams.rightMargin = 10;
			}
			
			if("phone".equals(type)){
				listparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listparams.topMargin = 10;
				listparams.leftMargin = 10;
				listparams.rightMargin = 10;
			}

			return listparams;
		}//getListParams
		
		/**
		 * Stores the recipient, subject and body in the static fields that sendEmailMessage reads.
		 */
		private void sendEmailInvitation(String emailAdd){

			messageReceiver = emailAdd;
			messageSubject = "Let's Easy Talk.";
			messageBody = getResources().getString(R.string.Invite2);
			sendEmailMessage();
		}
		
		/**
		 * Sends the invitation text split into SMS-sized parts. Every part carries the same
		 * sendPI, so SMSReceiver may report once per part. No delivery report is requested.
		 */
		private void sendPhoneMessageInvitation(String phonenum){
			
			String msg = getResources().getString(R.string.Invite2);

	        SmsManager smsManager = SmsManager.getDefault();

	        String mobile = phonenum;
	        Log.v(TAG,"MOBILE NUM="+mobile);
	        
	        List<String> texts = smsManager.divideMessage(msg);
	        Intent sendIntent = new Intent(ACTION_SMS_SEND);
	    	// Read back by SMSReceiver to name the number in its toast.
	    	sendIntent.putExtra("sendnum", mobile);
	    	PendingIntent sendPI = PendingIntent.getBroadcast(this, 0, sendIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
	        for (String text : texts) {
	            smsManager.sendTextMessage(mobile, null, text, sendPI, null);
	        }
	        
		}
		
		/**
		 * Opens a chooser for sending the stored email. message/rfc822 is used on devices, and
		 * text/plain when Luncher.runAppOnEmulator is set. It needs contactsActivity, so it only
		 * works between onCreate and onDestroy.
		 */
		public static void sendEmailMessage()
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			if(Luncher.runAppOnEmulator)
				intent.setType("text/plain");
			else
			    intent.setType("message/rfc822");
	        
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[]{messageReceiver});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					messageBody);
			contactsActivity.startActivity(Intent.createChooser(intent, "send email"));
		}
		
		/**
		 * When a detail or favorites view is showing, slides back and rebuilds everything with
		 * onCreate(null), which ends on the favorites layout; the page is then set to 0 and the
		 * contacts list shown and loaded.
		 */
		public void contactResume(){
			
			Log.v(TAG,"Contacts: contactResume()");
			
			if(current_view != null && current_view != contacts_view){
				
				  current_view.startAnimation(AnimationUtils.loadAnimation(contactsActivity,  R.anim.slide_back));
				  contactsActivity.setContentView(contacts_view);
				  onCreate(null);
				  Luncher.contacts_current_page = 0;
				  contactsNavigation(NAVIGATION_CONTACTS);
				  contacts_view.startAnimation(AnimationUtils.loadAnimation(contactsActivity, R.anim.slide_come));
			}
		}
		
//for favorites
	
	public void initFavorite () {

		// Builds the favorites grid over a new favoriteItems, then fills it and favoritelist from
		// the db. favoritesAdapter is shared with the detail pages, which notify it after adding a
		// favorite.
		favorites_view = inflater.inflate(R.layout.favorites, null);
		setContentView(favorites_view);
		current_view = favorites_view;
		
		gridview = (GridViewInterceptor) findViewById(R.id.favorites_gridview);

		favoriteItems = new ArrayList<Map<String, Object>>();
		size = new int[27];
		
		if(db == null)
			db = new FriendsDB(contacts_context);

		favoritesAdapter = new FavoritesAdapter(Contacts.this, contacts_context, R.layout.favorites_item, favoriteItems);

        gridview.setAdapter(favoritesAdapter);
        favoritesAdapter.notifyDataSetChanged();
        
        fetchFavoriteFriends();
	}

	/**
	 * Popup listing EasyTalk contacts that are not favorites yet. Edit mode ends first.
	 * mDialogText is switched to the popup's own letter view. contactCursor is replaced with the
	 * popup's query, so changeHeadersPosition searches that.
	 */
	private void showAddMenu() {
			
		shownoFavorite = true;
		stopEdit();
		
		Log.v("Contacts","Contacts shownoFavorite 1 : "+ shownoFavorite);

		layout = inflater.inflate(R.layout.menu_favorite, null);
		menuWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuWindow.setAnimationStyle(R.style.PopupAnimation);// 动画效果
		// 这里设置显示menuWindow
		menuWindow.showAtLocation(favorites_view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		add_favorite_list = (ListView)layout.findViewById(R.id.add_favorite_list);  //add 页面的自定义的List
	
		add_display = true;
		
		favorite_index = (ListView) layout.findViewById(R.id.favorite_index);
		mDialogText = (TextView) layout.findViewById(R.id.favorites_index_dialog);
		mDialogText.setVisibility(View.INVISIBLE);

		CharAdapter adapter = new CharAdapter(this, mStrings);
		favorite_index.setAdapter(adapter);
		favorite_index.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeHeadersPosition(position, mStrings[position]);
			}
		});
		
		cancel_add = (Button) layout.findViewById(R.id.button_add_favorites_cancel);
		add_done = (Button) layout.findViewById(R.id.button_add_favorites_done);
	
		cancel_add.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				editlist.clear();
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
				
			}
		});
		
		// Merges the picked entries into favoriteItems and closes the popup through onKeyDown
		// before the db is touched. Entries at index size or above in favoriteItems are the newly
		// added ones. Each needs a "udid" value, since toString on a missing one throws.
		add_done.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				favoriteItems.addAll(editlist);
				editlist.clear();            //清空
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
				gridview.setAdapter(favoritesAdapter);  //重新加载数据
		        
				FacebookAccount facc = new FacebookAccount();
				int size = favoritelist.size();
				Log.v("Contacts", "Contacts list size : " + size);

				String selection = "userid = ? and iseasytalkuser = ?";

				for (int i = 0; i < favoriteItems.size(); i++) {
					String udid = favoriteItems.get(i).get("udid")
							.toString();
					Cursor c = db.query(FriendsDB.keyprojection, selection, new String[] {udid, "1"}, null);
                    
					if(i >= size){
						while(c.moveToNext())
						{
							facc = db.get(c);
							facc.isfavorite =1;
							facc.favoriteindex = i;
							db.updateFavoriteIndex(facc);
						}
						favoritelist.add(facc);
				    }
					c.close();
				}
			
				shownoFavorite = false;
			}
		});
		
		Handler handler = new Handler();
        // Posted so the query runs after the popup has been shown, on a later pass of the main
        // loop.
        handler.post(new Runnable(){
            public void run() {
            	            	
            	if(contactCursor != null){
    				Log.i("test", "----------getAllNoFavoriteContacts contactCursor != null");
    				contactCursor.close();
    			}
            	
            	contactCursor = getAllNoFavoriteContacts();
    			
        		if(contactCursor != null && contactCursor.getCount() > 0){
        			createAddAdapter(contactCursor);
        			add_favorite_list.setAdapter(favoritesAddAdapter);
        		}
        		else{
        			Log.v(TAG,"contactCursor is null, There is no easytalk users in friendsDB");
        		}
    		}
	    });
	}
		
	private Cursor getAllNoFavoriteContacts() {
		 
	    String selection = "accountname IS NOT NULL AND isfavorite = 0 AND iseasytalkuser = 1";
	    
		Cursor c = db.queryContacts(selection);
		return c;
	}
	
	private void createAddAdapter(Cursor cur){
		
		String[] from = new String[] { "userphoto","accountname","iseasytalkuser"};
		int[] to = new int[] { R.id.alpha,R.id.contact_photo,R.id.contact_name,R.id.is_easytalk};
		
		favoritesAddAdapter = new FavoritesAddAdapter(contactsActivity,contacts_context, R.layout.contact_row, cur, from, to);
	}
	
	/**
	 * Turns on drag reordering. On each drop the item moves in both favoritesAdapter and
	 * favoritelist. Every favorite then gets favoriteindex equal to its new position, so the stored
	 * order follows the grid. For example, [A, B, C, D] with a drop from 3 to 1 becomes [A, D, B, C]
	 * with indexes 0 to 3. The grid adapter and favoritelist must be in the same order.
	 */
	public void startEdit() {
		Editable = true;
		Log.v(TAG,"Contacts : Editable="+Editable);
		// Setting the adapter again rebuilds every cell now that Editable is true.
		gridview.setAdapter(favoritesAdapter);

		onDrop = new GridViewInterceptor.DropListener() {
			public void drop(int from, int to) {
				Map<String, Object> item = favoritesAdapter.getItem(from);
				Log.v(TAG,"Contacts : from  "+ from +" to "+ to);
				favoritesAdapter.remove(item);
				favoritesAdapter.insert(item, to);
				
				FacebookAccount tacc = new FacebookAccount();
				
				
				tacc = favoritelist.get(from);
				favoritelist.remove(from);
				favoritelist.add(to, tacc);
				
				Log.v(TAG,"Contacts :move favoritelist ="+ favoritelist.size());
				          
				for(int i=0;i<favoritelist.size();i++){
					tacc = favoritelist.get(i);
					tacc.favoriteindex = i;

					db.updateFavoriteIndex(tacc);
				}
				
				favoritesAdapter.notifyDataSetChanged();
				
				if(favoritesAdapter.getCount() == 0)
					stopEdit();
					
			}
		};
		gridview.setDropListener(onDrop);
	}
	
	/**
	 * Static so that onPause and other classes can leave edit mode. gridview must already exist,
	 * which initFavorite ensures. Clearing the drop listener stops drags from reordering.
	 */
	public static void stopEdit() {
		Editable = false;
		Log.v(TAG,"Contacts : Editable="+Editable);
		gridview.setAdapter(favoritesAdapter);
		onDrop = null;
		gridview.setDropListener(onDrop);
	}

	/**
	 * Removes the favorite at position. All db rows for its udid get isfavorite 0 and
	 * favoriteindex -1, it leaves favoritelist, and the rest are renumbered from 0. For example,
	 * removing position 1 from [A, B, C] leaves [A, C] with indexes 0 and 1. position must index
	 * favoritelist in grid order. isFavId is cleared so detail pages offer adding again, and edit
	 * mode ends once the list is empty.
	 */
	public static void removeFavorite(Map<String, Object> item,int position) {

		isFavId = false;
		favoritesAdapter.remove(item);
		FacebookAccount facc = new FacebookAccount();
		Cursor c = db.query(new String[] { "_id",
				"userid", "accountname","firstname","lastname",
				"updatetime","userphotourl","userphoto",
				"hasuserphoto","isfavorite","iseasytalkuser","timezone"}, 
				"userid = ?", new String[] { item.get("udid").toString() }, null);
		
		Log.v("------name-----", "Cursor Size=" + c.getCount());

		while(c.moveToNext())
		{
			facc = db.get(c);
			facc.isfavorite =0;
			facc.favoriteindex = -1;
			db.updateFavoriteIndex(facc);
		}

		System.out.println("before remove" + favoritelist.size());
		favoritelist.remove(favoritelist.get(position));
		System.out.println("after remove" + favoritelist.size());

		for(int i=0;i<favoritelist.size();i++){
			FacebookAccount tacc = favoritelist.get(i);
			facc.isfavorite=1;
			tacc.favoriteindex = i;
			db.updateFavoriteIndex(tacc);
		}
		
		c.close();   
		
		favoritesAdapter.notifyDataSetChanged();
		// synthetic touch off-screen to reset the grid's drag state
		MotionEvent ev1 = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, -100, -100,
				0);
		MotionEvent ev2 = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, -100, -100, 0);
		gridview.onTouchEvent(ev1);
		gridview.onTouchEvent(ev2);
		Log.v(TAG,"Contacts : "+favoritesAdapter.getCount());
		if(favoritelist.size() == 0)
			stopEdit();
	}
	
    /**
     * Grid entry: "name" is the account name and "udid" is the userid used to look the favorite up
     * again.
     */
    public static Map<String, Object> createObject(String name, String udid) {
    	
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("name",name);
        item.put("udid",udid);
        return item;
    }
    
    /**
     * Reloads favoritelist from the db in stored order and appends a grid entry for each favorite
     * to favoriteItems. When a user has several rows with a photo, the last one read wins; without
     * any, the bundled head image is used. Afterwards each account's favoriteindex is set to its
     * position. Its emailorphone is set from its last EasyTalk row and written back.
     */
    private void fetchFavoriteFriends() {
    	
    	 favoritelist.clear();  //先清空
    	 favoriteItems.clear();
		 Cursor mCursor = db.getAllFavoriteContacts();
		 Log.v("fetchfriends", "count = " + mCursor.getCount());
		
		 if(mCursor == null || mCursor.getCount() < 1){
			 Log.v(TAG,"Contacts: no fbFriends, favoritelist = "+favoritelist.size());
			 if(mCursor != null)
				 mCursor.close();
			 
			 return;
		 }
		 
         int cnt = mCursor.getCount();
         Log.v(TAG,"Contacts: fetchFavoriteFriends(), #friends = "+cnt);
         for (int j = 0; j < cnt; j++) 
         {
        	 favoriteItems.add(createObject(
        	 mCursor.getString(mCursor.getColumnIndex("accountname")),  //显示为account_name
             mCursor.getString(mCursor.getColumnIndex("userid"))));
        	
        	 int idColumn = mCursor.getColumnIndex("userid");
        	 int accountNameIndex = mCursor.getColumnIndex("accountname");
        	
        	 String id = mCursor.getString(idColumn);
        	 String displayName = mCursor.getString(accountNameIndex);
        	
        	 FacebookAccount facc = new FacebookAccount();
        	 facc.userid=id;
        	 facc.accountname=displayName;
        	 facc.iseasytalkuser = 1;
        	 facc.isfavorite = 1;
        	Cursor cur = db.query(null, "userid = ?",new String[]{id}, null);
			while(cur.moveToNext()){
				byte[] userphoto = cur.getBlob(cur.getColumnIndex("userphoto"));
				if(userphoto != null){
					facc.hasuserphoto=1;
				    facc.userphoto = userphoto;
				}
				
			}
			cur.close();
			if(facc.hasuserphoto == 0){
					      Bitmap cachedImage = BitmapFactory.decodeResource(getResources(), R.drawable.head);
	      		          byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
	      		          facc.userphoto = imageByte;
			}
         	 favoritelist.add(facc);
         	 mCursor.moveToNext();
         }
         mCursor.close();
         
         Log.v(TAG,"Contacts: list size = "+favoritelist.size());
         
         for(int i=0;i<favoritelist.size();i++){
				FacebookAccount tacc = favoritelist.get(i);
				tacc.favoriteindex = i;
				
				String selection = "userid = ? and iseasytalkuser = ?";
				Cursor c = db.query(null, selection, new String[] {tacc.userid, "1"}, null);
				
				while(c.moveToNext())
				{
                  String emailorphone = c.getString(c.getColumnIndex("emailorphone"));
                  tacc.emailorphone = emailorphone;
				  db.updateEmailorphone(tacc);
				}
				
			    if(c != null) c.close();
			}
         
         return;
	}
    
    /****
     * change the different 26letters ,jump to the different position
     * @param headPosition the head position
     * @param indexName the index
     * **/
    public void changeHeadersPosition(int headPosition, String indexName)
	{
		// Same letter search as the contact index, but it scrolls add_favorite_list in the add
		// popup, using the cursor showAddMenu set.
		String index = indexName;
		if(mReady){
        if(!mShowing && index.charAt(0)!=mPrevLetter ) 
        {
           mShowing = true;
           mDialogText.setVisibility(View.VISIBLE); 
        }
        mDialogText.setText(index);

        int position = -1;
        
        String SORT_KEY = "";
        
        if(contactCursor != null && contactCursor.getCount() > 0){
        	contactCursor.moveToPosition(-1);
       
	       while(contactCursor.moveToNext())
	        {
	        	SORT_KEY = contactCursor.getString(contactCursor.getColumnIndex(Data.SORT_KEY_PRIMARY));

	        	Log.d("test","position = "+contactCursor.getPosition()+"; index = "+index+"; SORT_KEY = "+SORT_KEY);
	        		        	
	        	if(index.equalsIgnoreCase(String.valueOf(SORT_KEY.charAt(0))))
	        	{
	        		position = contactCursor.getPosition();
	        		break;
	        	}
	        } 
        }
        if(position != -1)
        	add_favorite_list.setSelectionFromTop(position, 0);

        new Handler().postDelayed(new Runnable()
        {
          public void run() {                        
                Contacts.this.removeWindow();
          }
        }, LETTER_HIDE_DELAY);
		}	
    }
    
    /**
     * "Contacts" rebuilds the list view and leaves edit mode, "favorites" rebuilds the grid, and
     * "Setting" toggles the menu popup for the current page. Other strings do nothing, and string
     * must not be null.
     */
    public void contactsNavigation(String string) {
    	Log.v(TAG,"Contacts: callNavigation(), string = "+string);
    	if(string.equals(NAVIGATION_CONTACTS)){
    		isMainLayout = true;
    		initContacts();
    		stopEdit();
    	}
    	else if(string.equals(NAVIGATION_FAVORITES)){
    		isMainLayout = true;
    		initFavorite();
    	}
    	else if(string.equals(NAVIGATION_SETTING)){
    		onKeyDown(KeyEvent.KEYCODE_MENU, null);
    	}
    }
    
   /**
    * Rows of the letter index: one 12sp grey label per entry, reusing convertView, with the item
    * id equal to the position.
    */
   class CharAdapter extends BaseAdapter 
	{
		Context context;
		String[] array;
		public CharAdapter(Context context, String[] array) 
		{
			this.context = context;
			this.array = array;
		}
		
		public int getCount()
		{
			return array.length;
		}

		public Object getItem(int position) 
		{
			return array[position];
		}

		
		public long getItemId(int position) 
		{
			 return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(convertView==null) 
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, null);
			}
			TextView tv =(TextView) convertView.findViewById(R.id.simple_item);
			tv.setText(array[position]);
			
			tv.setTextColor(getResources().getColor(R.color.lightslategrey));
			tv.setTextSize(12.0f);
			
			return convertView;
		}	
	}
    
	/**
	 * Dialog offered for a phone number: call it, send an SMS invitation, or cancel. Every choice
	 * dismisses the dialog.
	 */
	class PhoneCallChooseDialog extends Dialog{
		 
		public TextView makeCallView,smsInviteView,cancelView;
		private String phoneNum = "";
		private Context context;
		private String displayName = null;
		
		
		public PhoneCallChooseDialog(Context context, int theme,String phoneNum,String displayName) {
			super(context, theme);
			this.context = context;
			this.phoneNum = phoneNum;
			this.displayName = displayName;
		}
		
		protected void onCreate(Bundle savedInstanceState) { 
			super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.phone_call_dialog);
	        this.setTitle(Contacts.this.getText(R.string.Phone_Call_Dialog).toString()); 
	        
	        makeCallView = (TextView)findViewById(R.id.make_phone_call);
	        smsInviteView = (TextView)findViewById(R.id.send_sms_invitation);
	        cancelView = (TextView)findViewById(R.id.phone_call_cancel);
	        
	        makeCallView.setOnClickListener(new clickListener());
	        smsInviteView.setOnClickListener(new clickListener());
	        cancelView.setOnClickListener(new clickListener());
	        
			}
		
		class clickListener implements android.view.View.OnClickListener{
			public void onClick(View v) {
				
				// One listener serves all three views and tells them apart by identity.
				if(v == makeCallView){
					Luncher.tabHost.setCurrentTabByTag("Calls");
		        	Log.v(TAG,"ContactsPhoneCallChooseDialog(): makePhoneCall(phone)" + phoneNum);
		        	((DialPadActivity)DialPadActivity.dialActivity).makePhoneCall(phoneNum,false);
					PhoneCallChooseDialog.this.dismiss();
				}else
					if(v == smsInviteView){//send sms invitation
						sendPhoneMessageInvitation(phoneNum);
						PhoneCallChooseDialog.this.dismiss();
					}else 
						if(v == cancelView){//cancel
							PhoneCallChooseDialog.this.dismiss();
						}

		   } 
	    }
  }
	
	/**
	 * used for broadcast
	 */
	
	private static String ACTION_SMS_SEND="dalnodex.action.sms.send";    
	private static String ACTION_SMS_DELIVERY="dalnodex.action.sms.delivery";
	private SMSReceiver sendReceiver;

	/**
	 * Reports the outcome of invitation SMS sends as toasts.
	 */
	public class SMSReceiver extends BroadcastReceiver   
	{  
        
	    @Override  
        public void onReceive(Context context, Intent intent)   
	    {    
              
	        String actionName = intent.getAction();  
	        Log.v(TAG,"SMS Invitation Action Name = "+actionName);
	        // Set by the SMS service when it fires sendPI. RESULT_OK counts as sent, and every
	        // other code as failed.
	        int resultCode = getResultCode(); 
	        
	        if(actionName.equals(ACTION_SMS_SEND)){  
	        	String sendPhone = intent.getStringExtra("sendnum");

	        	switch (resultCode)   
                {  
                    case Activity.RESULT_OK:  
                    	Log.v(TAG,"SMS Invitation Send "+sendPhone+" : Successed!");
                    	Toast.makeText(Contacts.this, "Invitation ["+sendPhone+"] Successed", Toast.LENGTH_SHORT).show();
                        break;  
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
                    	Log.v(TAG,"SMS Invitation Send "+sendPhone+" : Failed! Cause = RESULT_ERROR_GENERIC_FAILURE");
                    	Toast.makeText(Contacts.this, "Invitation ["+sendPhone+"] Failed", Toast.LENGTH_SHORT).show();
                        break;  
                    case SmsManager.RESULT_ERROR_RADIO_OFF: 
                    	Log.v(TAG,"SMS Invitation Send "+sendPhone+" : Failed! Cause = RESULT_ERROR_RADIO_OFF");
                    	Toast.makeText(Contacts.this, "Invitation ["+sendPhone+"] Failed", Toast.LENGTH_SHORT).show();
                        break;  
                    case SmsManager.RESULT_ERROR_NULL_PDU: 
                    	Log.v(TAG,"SMS Invitation Send "+sendPhone+" : Failed! Cause = RESULT_ERROR_NULL_PDU");
                    	Toast.makeText(Contacts.this, "Invitation ["+sendPhone+"] Failed", Toast.LENGTH_SHORT).show();
                        break;  
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    	Log.v(TAG,"SMS Invitation Send "+sendPhone+" : Failed! Cause = RESULT_ERROR_NO_SERVICE");
                    	Toast.makeText(Contacts.this, "Invitation ["+sendPhone+"] Failed", Toast.LENGTH_SHORT).show();
                        break;  
                    default:  
                    	Toast.makeText(Contacts.this, "Invitation ["+sendPhone+"] Failed", Toast.LENGTH_SHORT).show();
	        	}
	        	
	        }
	        if(actionName.equals(ACTION_SMS_DELIVERY)){  
	        }          
	    }  
	}
    
   /**
    * Copies device contacts into FriendsDB. static synchronized locks Contacts.class, so two
    * imports never interleave their writes to the shared db. db is created here if no Contacts
    * instance has done so. Below SDK 5 the legacy People provider is read, with one db.insert per
    * person. Otherwise phone numbers and then email addresses go through insertContacts.
    * Settings.progressDialog, if present, is dismissed when the import ends.
    */
   @SuppressLint("NewApi")
   public static synchronized void contactsIntoDBHandler(Context context) 
   {

     	Log.v(TAG,"Contacts: contactsIntoDBHandler(), SDK = "+Consts.Ints.SDK);
     	System.out.println("Contacts: contactsIntoDBHandler(), SDK = "+Consts.Ints.SDK);
     	
		FacebookAccount faceBook = new FacebookAccount();
		if(db == null)
			db = new FriendsDB(context);
		
	    String select = "((" + android.provider.Contacts.Phones.DISPLAY_NAME + " IS NOT NULL ) AND ("
           + android.provider.Contacts.Phones.DISPLAY_NAME + " != '' ))";
	    
	    if (Consts.Ints.SDK < 5) 
	    {
	    	Cursor cur = context.getContentResolver()
							.query(android.provider.Contacts.People.CONTENT_URI,
							 null, select, null, android.provider.Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	    	
	        if (cur.getCount() <= 0) 
	        {
	        	Log.v(TAG,"Contacts: contactsIntoDBHandler(), no Contacts");
	    	   
	        } 
	        else 
	        {

	            int idColumn = cur.getColumnIndex(android.provider.Contacts.People._ID);
	            int peopleNameIndex = cur.getColumnIndex(android.provider.Contacts.Phones.NAME);
	
	            while (cur.moveToNext()) 
	            {
	               
                  String id = cur.getString(idColumn);
                  String displayName = cur.getString(peopleNameIndex);
             
                  faceBook.userid = id;
                  faceBook.firstname = displayName;
                  faceBook.accountname = displayName;
                  
                  faceBook.sort_key = Consts.Methods.getPinYin(displayName);
                  
                  faceBook.userphoto = ImageHelper.getPhoto(id,context);
                  // Contacts without a photo get the bundled head image, so userphoto is never
                  // null when inserted. hasuserphoto records which case applied.
                  if(faceBook.userphoto != null)
                	    faceBook.hasuserphoto = 1;
                  else{
                	  	  Bitmap cachedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.head);
          			      byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
          			      faceBook.userphoto = imageByte;
                	      faceBook.hasuserphoto = 0;
                  }

                  db.insert(faceBook);
	            }
	        }
	        cur.close();
	        
	        if(Settings.progressDialog != null)
	        	Settings.progressDialog.dismiss();
	       
	    } 
	    else 
	    {
	    	//Phone 联系人
	    	Cursor pCur = context.getContentResolver().query(
		                      Phone.CONTENT_URI,
		                        new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, 
		                        null, 
		                        null, 
		                        Phone.CONTACT_ID + " ASC");
		    
	    	insertContacts(context,pCur,faceBook,true);
		    
		    if(pCur != null)
		    	pCur.close();
            
		    //Email 联系人 
		    Cursor eCur = context.getContentResolver().query(
	                Email.CONTENT_URI, 
	                new String[] { Email.CONTACT_ID,Data.DISPLAY_NAME,Email.DATA, } , 
	                null, 
	                null, 
	                Email.CONTACT_ID + " ASC");
		    
		    insertContacts(context,eCur,faceBook,false);
		    
		    if(eCur != null)
		    	eCur.close();
		    
		    if(Settings.progressDialog != null)
	        	Settings.progressDialog.dismiss();
	    }
    
   }//contactsIntoDBHandler
	    
   /**
    * Imports one provider cursor into FriendsDB: phone numbers when isPhone is true, email
    * addresses otherwise. It also reports each inserted row to the server as JSON. Every row
    * becomes its own db row with its own id (lid), so a contact with two numbers gives two rows
    * with the same userid. The same faceBook object is overwritten for each row; fields not set
    * below carry over from the previous row.
    */
   @SuppressLint("NewApi")
   private static void insertContacts(Context context,Cursor cursor,
	    		FacebookAccount faceBook,Boolean isPhone)
   {
	   
	    String id;
	    String phoneNo = null;
	    String displayName;
	   
	    int batchRows = 0;
	    int batches = 0;

	    String json = "";
	    final ArrayList<Integer> arrs = new ArrayList<Integer>();
	    
	    while(cursor != null && cursor.moveToNext())
	    {
	    	Log.v(TAG,"cursor.getCount() = "+cursor.getCount());

	    	// Counts the rows taken since the last batch. batches counts finished ones and decides
	    	// where the reopened cursor resumes.
	    	batchRows ++;
	    	Log.v(TAG,"batchRows = "+batchRows);
	    	Log.v(TAG,"batches = "+batches);

	    	// rows are sent in batches of 300; the cursor is reopened for each batch
	    	if(batchRows > 300){ 
	    		  
	    		  if(!"".equals(json))
	    		  {
	    			  // Sends the batch collected so far on a background AsyncTask. The result and
	    			  // any error are only logged, and a failure does not stop the import.
	    			  final String json_final = json;
	    			  final ArrayList<Integer> arrs_final = new ArrayList<Integer>(arrs);
	    			  final String httpjson = "json={\"data\":["+json_final+"]}";
	    			  Log.v(TAG,"Contacts: contactsIntoDBHandler(), json = "+httpjson);
	    			  
				      final String url = Consts.Https.HTTP_CHECK_CONTACTS_URL + StartService.UDID;
					  new AsyncTask<Object,Object,Object>(){

					            protected void onPreExecute() {
					            }

					            protected Object doInBackground(Object...params)
					            {
					            	String result;
									try {
										 result = HttpRequest.sendHttpsPostRequest(url, httpjson, arrs_final, "utf-8");
						                 Log.v(TAG,"Contacts: contactsIntoDBHandler(), result = "+result);
									}catch (Exception ex) {
										Log.e(TAG,"Contacts: contactsIntoDBHandler(): error = "+ex.toString());
									}
							 
					                return true;
					            }

					            protected void onPostExecute(Object result) {
					              
					            }

					        }.execute();
					      
					      json = "";
					      arrs.clear();
	    			  }
	    		  
	    		  Log.v(TAG,"batchRows = "+batchRows);
	    		  batchRows = 0;
	    		  batches ++;
	    		  // The cursor this method received is closed here and replaced, so after the
	    		  // first batch the caller's cursor is no longer the one being read.
	    		  cursor.close();
	    		  
	    		  if(isPhone){
	    			  cursor = context.getContentResolver().query(
				                      Phone.CONTENT_URI,
				                        new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, 
				                        null, 
				                        null, 
				                        Phone.CONTACT_ID + " ASC");
	    		  }else{
	    			  cursor = context.getContentResolver().query(
					                Email.CONTENT_URI, 
					                new String[] { Email.CONTACT_ID,Data.DISPLAY_NAME,Email.DATA, } , 
					                null, 
					                null, 
					                Email.CONTACT_ID + " ASC");
	    		  }
	    		  // Resumes at row batches*300 of the fresh cursor (300 after the first batch, 600
	    		  // after the second), the row that triggered this flush. The CONTACT_ID ASC order
	    		  // must match the first query for this offset to line up.
	    		  cursor.moveToPosition(batches*300 - 1);
	    		  continue;
	    	  }
	    	
	    	  if(isPhone){
	    		  //for phone number from phone and from easytalk
		    	  phoneNo = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		    	  id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
		    	  displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
	    	  }else{
	    		  //for email
	    		  phoneNo = cursor.getString(cursor.getColumnIndex(Email.DATA));
		    	  id = cursor.getString(cursor.getColumnIndex(Email.CONTACT_ID));
		    	  displayName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
	    	  }
	    	  
	    	  // Rows with no number or address are skipped entirely, and so are rows without an
	    	  // id. A missing name falls back to the number or address itself.
	    	  if(phoneNo != null && !"".equals(phoneNo))
	    	  {
	    		  
	    		 Log.v(TAG,"id = "+id);
	    		 Log.v(TAG,"name = "+displayName);
	    		 if(id == null || "".equals(id)){
   				   Log.v(TAG,"Contacts: contactsIntoDBHandler(), empty id");
   				    continue;
   				 }
                    
	    		 if(displayName == null || "".equals(displayName)){
				   Log.v(TAG,"Contacts: contactsIntoDBHandler(), empty name");
				    displayName = phoneNo;
				 }
				 
				 // Hyphens are removed from names here and from numbers below, so "555-0100"
				 // becomes "5550100".
				 displayName = displayName.replaceAll("[-]","");
				 
	    		 faceBook.userid = id;
				 faceBook.firstname = displayName;
				 faceBook.accountname = displayName; 
				 
				 String sortkey = Consts.Methods.getPinYin(displayName);
				 Log.v(TAG,"sortkey = "+sortkey);
				 faceBook.sort_key = sortkey;
				 
				 faceBook.userphoto = ImageHelper.getPhoto(id,context);
				 if(faceBook.userphoto != null)
			      	faceBook.hasuserphoto = 1;
			       else
			       {  
				       Bitmap cachedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.head);
				       byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
					   // The placeholder bitmap is only needed for its bytes, so it is recycled
					   // right after the conversion.
					   cachedImage.recycle();
					   faceBook.userphoto = imageByte;
					   faceBook.hasuserphoto = 0;
			       }
				
	    		 phoneNo = phoneNo.replaceAll("[-]","");
	    		//for phone number from phone  
	    		if(isPhone){
	    			 
				 // A phone value that fails IsPhoneNumber is not stored at all. An email that
				 // fails IsEmailAddr is only logged and is still inserted.
				 if(!Consts.Methods.IsPhoneNumber(phoneNo)){
					 Log.e(TAG,"Contacts: contactsIntoDBHandler(), illegal phoneNo : "+phoneNo);
					 continue;
				 }
	    		  
	    		}else { 
	    			
	    			if(!Consts.Methods.IsEmailAddr(phoneNo))
	    				Log.e(TAG,"Contacts: contactsIntoDBHandler(), illegal email : "+phoneNo);
	    		}
	    		
	    		faceBook.emailorphone = phoneNo;
	    		
	    	     
			     long lid = db.insertContacts(faceBook);
			     Log.v(TAG,"lid = "+lid);
			     
			     // -1 is treated as a failed insert. That row is left out of both arrs and the
			     // JSON, so the two stay parallel.
			     if(lid == -1){
			    	 Log.v(TAG,"Contacts: contactsIntoDBHandler(), failed insertContacts for phoneNo = "+phoneNo);
			    	 continue;
			     }
			     arrs.add( (int)lid);
	    		 
			     // The db keeps the hyphen-free number; the server gets the value
			     // DialPadActivity.getfinalNum returns. Entries are joined with commas, as in
			     // {"lid":"12","num":"..."},{"lid":"13","num":"..."}, and wrapped as
			     // json={"data":[...]} when sent.
			     if(isPhone){
				       phoneNo = DialPadActivity.getfinalNum(phoneNo);
				        
				      if(json.length() == 0)
				    	  json = "{\"lid\":\""+lid+"\",\"num\":\""+phoneNo+"\"}";
					  else
					     json += ","+"{\"lid\":\""+lid+"\",\"num\":\""+phoneNo+"\"}";
			     }else 
			     {
	    	           if(json.length() == 0)
					    	  json = "{\"lid\":\""+lid+"\",\"email\":\""+phoneNo+"\"}";
						  else
						     json += ","+"{\"lid\":\""+lid+"\",\"email\":\""+phoneNo+"\"}";
			      }

	    	   }else{
	    		   Log.v(TAG,"Contacts: contactsIntoDBHandler(), empty phoneNo");
	    	   }
	    }//while
	    
	    // Sends whatever is left after the last full batch, which also covers cursors of 300 rows
	    // or fewer.
	    if(!"".equals(json))
	    {
		   final String httpjson = "json={\"data\":["+json+"]}";
		   new AsyncTask<Object,Object,Object>(){
		 
		            protected void onPreExecute() {
		            }
		            
		            protected Object doInBackground(Object...params) {

		            	Log.v(TAG,"Contacts: contactsIntoDBHandler(), json = "+httpjson);
	    			    String url = Consts.Https.HTTP_CHECK_CONTACTS_URL + StartService.UDID;
					    
						try {
							String result = HttpRequest.sendHttpsPostRequest(url, httpjson, arrs, "utf-8");
			                Log.v(TAG,"Contacts: contactsIntoDBHandler(), result = "+result);
						}catch (Exception ex) {
							Log.e(TAG,"Contacts: contactsIntoDBHandler(): error = "+ex.toString());
						}
					    
		                return true;
		            }
		
		            protected void onPostExecute(Object result) {
		              
		            }
		 
		        }.execute();
	    }

   }
	
}
