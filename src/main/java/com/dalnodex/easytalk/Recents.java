/*
 * Keeps a call history screen that lists received or missed calls, searches them by name, and
 * opens a detail view for one remote party with buttons to call, text, add to favorites or delete.
 * Most state is static: the activity instance, the current page number, the list views, adapters
 * and open cursors, so other screens reach it through recentsActivity and the public methods. Each
 * show method inflates the calls layout, refetches its cursor from the DatabaseManager, binds a
 * CallsAdapter and records the page in callCurrentPage, and later deletes, details and counts
 * branch on that page. current_view and call_view let recentsResume slide back from the detail
 * view to the list, and onDestroy closes the five static cursors and the database.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;
import com.dalnodex.adapter.CallsAdapter;

/**
 * onCreate publishes the instance in recentsActivity and onDestroy clears it, while the static
 * fields below are shared by all instances and keep their values while the class stays loaded.
 */
public class Recents extends Activity
{	
	private static final String TAG = "Recents";
	/**
	 * Used as the Context for dialogs, animations and the FriendsDB created on demand; null before
	 * onCreate and after onDestroy.
	 */
	public static Activity		recentsActivity = null;	
	/**
	 * Starts at 1, the value of CALL_PAGE_RECEIVED, matching the received list that onCreate shows
	 * first.
	 */
	private static int 			callCurrentPage = 1;	
	private static ListView 		receivedList; 		//record "received" calls
	private static ListView 		missedList; 		//record "missed" calls
	private static ListView 		searchedList; 		//record searched call
	private static CallsAdapter 	receivedAdapter; 	//record "received" calls
	private static CallsAdapter 	missedAdapter; 		//record "missed" calls
	private static CallsAdapter 	searchedAdapter; 	//record searched call
	public static Context 		context;
	/**
	 * The list layout most recently inflated; showReceivedCalls, showMissedCalls and
	 * searchHistoryFromName each replace it, and recentsResume returns to it.
	 */
	private static View 			call_view;				//current view
	private static View 			call_content_view;		//current sub view
	/**
	 * Created in onCreate and closed in onDestroy; every fetch method and single-call delete
	 * queries through it.
	 */
	private static DatabaseManager 	calldbM = null;	
	LayoutInflater 				inflater;	
	/**
	 * Tracks what was last passed to setContentView: call_view on a list page and
	 * call_content_view on the detail page.
	 */
	private static View 			current_view;			//current view
	/**
	 * Kept static so addToFavorite can hide the button after a favorite is stored from the detail
	 * view.
	 */
	private static TextView 		add_favorite;
	/**
	 * Set by showCallDetail to the part of the remote name before the first "@", so "name@host"
	 * becomes "name"; an empty or null name leaves the previous value.
	 */
	public static String 		currentRemoteName = "";
	/**
	 * Assigned in showCallDetail before getHistoryDetail runs, because getHistoryDetail hides it
	 * whenever it lists every row.
	 */
	public static TextView 		call_show_all;
	public static TextView 		tickTimer;
	public static TextView 		tv1;
	public static TextView 		tv2;
	/**
	 * Holds the detail rows of one remote party; replaced by the two detail fetch methods and read
	 * again by the show-all listener.
	 */
	public static Cursor 			callCursor; 			//record call detail cursor							
	public static Cursor 			receivedCursor; 		//record "received" calls						
	public static Cursor 			trashCursor;
	public static Cursor 			missedCursor; 			//record "missed" calls							
	public static Cursor 			searchCursor; 			//record searched call
	
	/**
	 * Which list is on screen. callCurrentPage holds one of these and decides the table that
	 * deleteOneCall, showCallDetail and getAmount use. On the searched page the detail and count take
	 * the received calls, else the missed ones, and a delete takes both.
	 */
	private static final int 		CALL_PAGE_RECEIVED = 1;
	private static final int 		CALL_PAGE_MISSED = 2;
	private static final int 		CALL_PAGE_SEARCHED = 3;
	/**
	 * Title strings compared in recentsNavigation.
	 */
	public static final String 		NAVIGATION_RECEIVED = "Received";
	public static final String 		NAVIGATION_MISSED = "Missed";
	public static final String 		NAVIGATION_TRASH = "Trash";	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The database helper is created before showReceivedCalls, since fetchReceivedCalls
        // queries calldbM on the first page.
        super.onCreate(savedInstanceState);
        recentsActivity = this;
        //db
        calldbM = new DatabaseManager(this);
        //view
        inflater = getLayoutInflater();
        //layout
        call_view = inflater.inflate(R.layout.calls, null);
        //initiation
        showReceivedCalls();
    }  
    
	/**
	 * Replaces receivedCursor with the pickup calls for the given columns, closing the previous
	 * cursor first when it holds rows; the new cursor may be null.
	 */
	private void fetchReceivedCalls(String[] from)
	{
		Log.v(TAG, "Recents: fetchReceivedCalls()");
	    if(receivedCursor != null && receivedCursor.getCount() != 0)
	 	{
        	receivedCursor.close();
        	receivedCursor = calldbM.getPickupCalls(from);
	 	}
	    else 
	    {
	    	//first time
	    	receivedCursor = calldbM.getPickupCalls(from);
	    }
	    // The null message is logged for an empty cursor as well as a null one.
	    if(receivedCursor != null && receivedCursor.getCount() > 0)
	    {
    	 	Log.v(TAG, "Recents: fetchReceivedCalls(), #call = " + receivedCursor.getCount());
	    }else
	    {
	    	Log.v(TAG, "Recents: fetchReceivedCall(), receivedCursor is null");
	    }
	}
	/**
	 * Same pattern as fetchReceivedCalls, but reads getMissedCalls into missedCursor.
	 */
	private void fetchMissedCalls(String[] from)
	{
		Log.v(TAG, "Recents: fetchSentCalls()");
		if(missedCursor != null && missedCursor.getCount() != 0)
		{

			missedCursor.close();
			missedCursor = calldbM.getMissedCalls(from);
		}
		else 
		{
			//first time
			missedCursor = calldbM.getMissedCalls(from);
		}

		if(missedCursor != null && missedCursor.getCount() > 0)
		{
			Log.v(TAG, "Recents: fetchSentCalls(), #call = " + missedCursor.getCount());
		}else
		{
			Log.v(TAG, "Recents: fetchSentCall(), missedCursor is null");
		}
	}
	
	/**
	 * show received calls
	 */
	private void showReceivedCalls() 
    {
		// A fresh layout is inflated and set as content each time, so findViewById below returns
		// the list view of the new layout rather than of the old one.
		Log.v(TAG, "Recents: showReceivedCalls()");
		call_view = inflater.inflate(R.layout.calls, null);
		setContentView(call_view);
      	//listview
        receivedList = (ListView)findViewById(R.id.calls_history);
      	//column
    	String[] from = new String[] {"callremotename"};
    	//data
    	fetchReceivedCalls(from);
        //set up mapping
        int[] to = new int[] {R.id.call_row_id, R.id.call_row_number, R.id.call_row_timestamp};        
        // The adapter wraps the cursor fetched just above; the page number and current_view are
        // recorded only after the list is bound.
        receivedAdapter = new CallsAdapter(this, R.layout.call_row, receivedCursor, from, to);
        int sz = receivedAdapter.getCount();
        Log.v(TAG, "Recents: showReceivedCalls(), sz = " + sz);
        receivedList.setAdapter(receivedAdapter);
        // From here on deleteAllCalls, deleteOneCall, showCallDetail, getAmount and
        // modifyDisplayName act on received calls.
        callCurrentPage = CALL_PAGE_RECEIVED;
        current_view = call_view;
    }
    
    /**
	 * show missed calls
	 */
    private void showMissedCalls() 
    {
    	// Mirrors showReceivedCalls with missed calls, and sets the page so later actions target
    	// the missed table.
    	Log.v(TAG, "Recents: showMissedCalls()");
    	call_view = inflater.inflate(R.layout.calls, null);
    	setContentView(call_view);
    	//listview
        missedList = (ListView)findViewById(R.id.calls_history);
      	//column
    	String[] from = new String[] {"callremotename"};
    	//data
    	fetchMissedCalls(from);
        //set up mapping
        int[] to = new int[] {R.id.call_row_id, R.id.call_row_number, R.id.call_row_timestamp};        
        missedAdapter = new CallsAdapter(this, R.layout.call_row, missedCursor, from, to);
        int sz = missedAdapter.getCount();
        Log.v(TAG, "Recents: showMissedCalls(), sz = " + sz);
        missedList.setAdapter(missedAdapter);
        callCurrentPage = CALL_PAGE_MISSED;
        current_view = call_view;
    }
    
    /**
     * delete all call records
     */
    private void deleteAllCalls()
    {
    	// The Yes handlers below run later, when the user answers, and use this dbm together with
    	// the static list fields and adapters.
    	final DatabaseManager dbm = new DatabaseManager(recentsActivity);
    	//column
    	final String[] from = new String[] {"_id", "callremotename", "datetime(calltime, 'unixepoch', 'localtime')"};
    	
    	// Only the received and missed pages ask for confirmation; the searched page does nothing.
    	switch (callCurrentPage) 
		{
		case CALL_PAGE_RECEIVED:
			Log.v(TAG, "Recents: deleteAllCalls() : deleteAllCalls");
			// A null or empty list shows an information dialog in place of the confirmation, so
			// nothing is deleted.
			if(receivedCursor == null || receivedCursor.getCount() == 0)
			{
				new AlertDialog.Builder(this)  
     			.setMessage("       No received call!       ")  
     			.setPositiveButton("OK", null)  
     			.show();
			}else
			{
				new AlertDialog.Builder(this)  
     			.setMessage("Do you want to clear all received calls ?")  
     			.setNegativeButton("No", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) {  
	                 }  
	             })  
	             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {  
	                	  // After the delete the launcher title is refreshed with index 0, the
	                	  // cursor is refetched, and the adapter gets the new cursor before being
	                	  // set on the list again.
	                	  dbm.deleteAllCall();
	                	  ((Luncher)Luncher.luncherActivity).recentsTitle(0);
	                	  fetchReceivedCalls(from);
	                	  receivedAdapter.changeCursor(receivedCursor);
	                	  receivedList.setAdapter(receivedAdapter);
	                  }
	             })  
	             .show();
			}
			break;
		case CALL_PAGE_MISSED:
			// Unlike the received branch, this path does not refresh the launcher title.
			Log.v(TAG, "Recents: deleteAllCalls() : deleteMissedCalls");
			if(missedCursor == null || missedCursor.getCount() == 0)
			{
				new AlertDialog.Builder(this)  
     			.setMessage("       No missed call!       ")  
     			.setPositiveButton("OK", null)  
     			.show();
			}else
			{
				new AlertDialog.Builder(this)  
     				.setMessage("Do you want to clear all missed calls ?")  
     				.setNegativeButton("No", new DialogInterface.OnClickListener() {
	     				public void onClick(DialogInterface dialog, int which) 
	     				{  
	     				}
     				})  
     			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton) {  
	                  		//1. delete missed calls
	                		dbm.deleteMissedCall();  
	                		//2. update list
	                		fetchMissedCalls(from);
	                		// The adapter must receive the new missedCursor, since
	                		// fetchMissedCalls may have closed the one it was showing.
	                		missedAdapter.changeCursor(missedCursor);
	                		missedList.setAdapter(missedAdapter);
	                	}
     				})
     				.show();
			}
			break;
		case CALL_PAGE_SEARCHED:
			break;
		}
    	dbm.close();
    }
    
    /**
     * Title navigation
     */
    public void recentsNavigation(String string) 
    {
    	// string must not be null, since equals is called on it; a value matching no constant
    	// changes nothing but current_view.
    	Log.v(TAG, "Recents: callNavigation(), string = " + string);
    	if(string.equals(NAVIGATION_RECEIVED))
    	{
    		showReceivedCalls();
    	}else if(string.equals(NAVIGATION_MISSED))
    	{
    		showMissedCalls();
    	}else if(string.equals(NAVIGATION_TRASH))
    	{
    		// Trash opens the clear-all dialog for whichever page is current rather than showing a
    		// separate list.
    		deleteAllCalls();
    	}
    	// After any branch current_view points to the list layout, so recentsResume will not slide
    	// back from it.
    	current_view = call_view;
	}
    
    /**
     * delete a call record
     */
    public void deleteOneCall(String remoteID)
    {
    	// Deletes the records of remoteID from the table of the current page; on the searched page
    	// from both.
    	Log.v(TAG, "Recents: deleteOneCall(), remoteID = " + remoteID);
    	// rc counts the rows the database reports as deleted and is only logged.
    	int rc = 0;
    	//column
    	String[] from = new String[] {"_id", "callremotename", "datetime(calltime, 'unixepoch', 'localtime')"};
        switch (callCurrentPage) 
		{
		case CALL_PAGE_RECEIVED:
			//delete call record
			rc = calldbM.deleteOneReceivedCall(remoteID);
			Log.v(TAG, "Recents: deleteOneReceivedCall...... " + rc);
			//remove display item
			if(receivedCursor != null && receivedCursor.getCount() != 0)
    		{
            	// requery refreshes the cursor the adapter already holds, so the removed item
            	// disappears from the list; a null or empty cursor is replaced by a new query
            	// instead.
            	receivedCursor.requery();
    		}
			else 
		    {
		    	receivedCursor = calldbM.getPickupCalls(from);
		    }
			//update list
    		receivedList.setAdapter(receivedAdapter);
			break;
		case CALL_PAGE_MISSED:
			//delete call record
			rc = calldbM.deleteOneMissedCall(remoteID);
			Log.v(TAG, "Recents: deleteOneMissedCall...... " + rc);
			//remove display item
			if(missedCursor != null && missedCursor.getCount() != 0)
	    	{
	        	missedCursor.requery();
	    	}
	    	else 
	    	{
	    		missedCursor = calldbM.getMissedCalls(from);
	    	}
	    	//update list
			missedList.setAdapter(missedAdapter);
			break;
		case CALL_PAGE_SEARCHED:
			// Both tables are cleared for the party, and rc adds both counts, for example 2
			// received rows plus 1 missed row give 3.
			rc = calldbM.deleteOneReceivedCall(remoteID) + calldbM.deleteOneMissedCall(remoteID);
			// The search cursor is refreshed in place only when one exists; the adapter is then
			// set on the list again.
			if (searchCursor != null)
				searchCursor.requery();
			searchedList.setAdapter(searchedAdapter);
			break;
		}   
    }
    
    /**
     * Loads the received-call rows of one party into the shared callCursor, closing the previous
     * one first when it holds rows.
     */
    private void fetchReceivedCallDetail(String rid) 
	{
		Log.v(TAG, "Recents: fetchReceivedCallDetail()");
		if(callCursor != null && callCursor.getCount() != 0)
		{
			callCursor.close();
			callCursor = calldbM.getReceivedCallDetail(rid);
		}
		else 
		{
			//first time
			callCursor = calldbM.getReceivedCallDetail(rid);
		}

		if(callCursor != null && callCursor.getCount() > 0)
		{
			Log.v(TAG, "Recents: callCursor.getCount() = " + callCursor.getCount());
		}else
		{
			Log.v(TAG, "Recents: fetchReceivedCallDetail(), callCursor is null");
		}
	}
    /**
     * Same as fetchReceivedCallDetail but for missed calls; both write the same callCursor.
     */
    private void fetchMissedCallDetail(String rid) 
	{
		Log.v(TAG, "Recents: fetchMissedCallDetail()");
		if(callCursor != null && callCursor.getCount() != 0)
		{
			callCursor.close();
			callCursor = calldbM.getMissedCallDetail(rid);
		}
		else 
		{
			//first time
			callCursor = calldbM.getMissedCallDetail(rid);
		}

		if(callCursor != null && callCursor.getCount() > 0)
		{
			Log.v(TAG, "Recents: callCursor.getCount() = " + callCursor.getCount());
		}else
		{
			Log.v(TAG, "Recents: fetchMissedCallDetail(), callCursor is null");
		}
	}
    /**
     * show call details
     */
    public void showCallDetail(String rid, final String remoteName, final String carrier)
    {
    	// rid selects the detail rows. On the searched page they are the received calls, else the
    	// missed ones.
    	Log.v(TAG, "Recents: showCallDetail(), rid = " + rid);
    	switch (callCurrentPage) 
		{
		case CALL_PAGE_RECEIVED:
			fetchReceivedCallDetail(rid);
			break;
		case CALL_PAGE_MISSED:
			fetchMissedCallDetail(rid);
			break;
		case CALL_PAGE_SEARCHED:
			fetchReceivedCallDetail(rid);
			// The fallback to missed details runs only when the received query returns null, not
			// when it returns an empty cursor.
			if (callCursor == null)
				fetchMissedCallDetail(rid);
			break;
		}   
		// With no rows the method only logs, and the list stays on screen.
		if(callCursor == null || callCursor.getCount()<1)
        {
        	Log.v(TAG, "Recents: showCallDetail(), no row");  
        }else
        {
        	Log.v(TAG, "callCursor.getCount() = " + callCursor.getCount() );
        	// Only the first row is read for the ids; remoteID from callremoteid is what every
        	// button handler below acts on.
        	callCursor.moveToFirst();
        	String callid = callCursor.getString(callCursor.getColumnIndex("callerid"));
        	final String remoteID = callCursor.getString(callCursor.getColumnIndex("callremoteid"));
        	callCursor.getInt(callCursor.getColumnIndex("calldirection"));

        	Log.v(TAG, "Recents: showCallDetail(), callid = " + callid);
        	Log.v(TAG, "Recents: showCallDetail(), remoteID = " + remoteID);
        	Log.v(TAG, "Recents: showCallDetail(), remoteName = " + remoteName);
        	if(remoteName!=null && !"".equals(remoteName)){
        		currentRemoteName = remoteName.split("@")[0];
        	}
        	
        	// A new detail layout is inflated on each call, so its buttons and listeners never
        	// carry over from a previous party.
        	call_content_view = inflater.inflate(R.layout.calls_content, null);
        	
        	TextView make_call = (TextView)call_content_view.findViewById(R.id.call_detail_makecall);
        	TextView send_text = (TextView)call_content_view.findViewById(R.id.call_detail_sendtext);
        	add_favorite = (TextView)call_content_view.findViewById(R.id.call_detail_favorite);
        	TextView call_delete = (TextView)call_content_view.findViewById(R.id.call_detail_delete);
        	TextView call_name = (TextView)call_content_view.findViewById(R.id.call_name);
        	TextView call_phoneoremail = (TextView)call_content_view.findViewById(R.id.call_phoneoremail);
        	final TextView call_content_detail = (TextView)call_content_view.findViewById(R.id.call_content_detail);
        	call_show_all = (TextView)call_content_view.findViewById(R.id.call_show_all); 
        	
        	// The name view shows the full remoteName, including any "@" part stripped from
        	// currentRemoteName.
        	call_name.setText(remoteName);
        	call_phoneoremail.setVisibility(View.INVISIBLE);
        	// Passing 0 shows at most three entries at first; getHistoryDetail hides call_show_all
        	// when nothing is left out.
        	call_content_detail.setText(Html.fromHtml(getHistoryDetail(callCursor, 0)));
        	
        	// The favorite button is hidden when the contact found by rid is already a favorite.
        	if(checkisFavorite(rid))
        	{
        		add_favorite.setVisibility(View.GONE);
        	}
        	
        	// carrier must not be null; the value "isPhoneCall" hides both the favorite and the
        	// text buttons.
        	if(carrier.equals("isPhoneCall"))
    		{
        		add_favorite.setVisibility(View.GONE);
    			send_text.setVisibility(View.GONE);
        	}
        	
        	// The listener reads the static callCursor at click time, so it lists every row of
        	// whichever party was fetched last.
        	call_show_all.setOnClickListener(new View.OnClickListener()
    		{      						
    			@Override
    			public void onClick(View v)
    			{	      				
    				call_content_detail.setText(Html.fromHtml(getHistoryDetail(callCursor, 1)));
    			}
    		}); 
        	//make call
        	make_call.setOnClickListener(new View.OnClickListener() 
    		{      						
    			@Override
    			public void onClick(View v)
    			{
    				Log.v(TAG, "Recents: showCallDetail(), make_call.onClick()");
    				// Switches to the Calls tab first, then dials through DialPadActivity's static
    				// instance: makePhoneCall for phone carriers, makeCall with the name
    				// otherwise.
    				Luncher.tabHost.setCurrentTabByTag("Calls");
    				if(carrier.equals("isPhoneCall"))
    				{
    					((DialPadActivity)DialPadActivity.dialActivity).makePhoneCall(remoteID, false);
    				}else
    				{
    					((DialPadActivity)DialPadActivity.dialActivity).makeCall(remoteID, remoteName, true);
    				}
    			}
    		});
        	//send text
        	send_text.setOnClickListener(new View.OnClickListener() 
    		{      						
    			@Override
    			public void onClick(View v)
    			{
    				Log.v(TAG, "Recents: showCallDetail(), send_text.onClick()");
    				// For phone carriers the text button shows an attention dialog instead of
    				// sending a message.
    				if(carrier.equals("isPhoneCall"))
    				{
    					Consts.Methods.showDialog(recentsActivity, getText(R.string.Attention).toString(), 
        						getText(R.string.Attention_31).toString());
    				}else
    				{
    					((DialPadActivity)DialPadActivity.dialActivity).sendSMS(remoteID, remoteName, true);
    				}	
    			}
    		});
        	//add to favorite
        	add_favorite.setOnClickListener(new View.OnClickListener() 
    		{      						
    			@Override
    			public void onClick(View v)
    			{
    				Log.v(TAG, "Recents: showCallDetail(), add_favorite.onClick(), addToFavorite()");
    				addToFavorite(remoteID,remoteName);
    			}
    		});
        	//delete call 
        	call_delete.setOnClickListener(new View.OnClickListener() 
    		{      						
    			@Override
    			public void onClick(View v)
    			{
    				Log.v(TAG, "Recents: showCallDetail(), call_delete.onClick()");
    				// Deletes every record of the party on the current page, then refreshes the
    				// launcher title with 0 for received or 1 for missed; the searched page gets
    				// no title refresh, and the detail view stays shown.
    				deleteOneCall(remoteID);
    				switch (callCurrentPage) 
    				{
    				case CALL_PAGE_RECEIVED:
    					((Luncher)Luncher.luncherActivity).recentsTitle(0);
    					break;
    				case CALL_PAGE_MISSED:
    					((Luncher)Luncher.luncherActivity).recentsTitle(1);
    					break;
    				}
    			}
    		});
        	
        	((Luncher)Luncher.luncherActivity).Change_Recents_title(3);
        	// The list slides out and the detail view slides in; current_view and
        	// recents_current_page mark the detail page so recentsResume can go back.
        	if(call_view != null)
				call_view.startAnimation(AnimationUtils.loadAnimation(recentsActivity, R.anim.slide_right));
			recentsActivity.setContentView(call_content_view);
			call_content_view.startAnimation(AnimationUtils.loadAnimation(recentsActivity, R.anim.slide_left));
			current_view = call_content_view;
			Luncher.recents_current_page = 3;
        }
    }
    
    /**
     * Builds HTML with one line per call, reading the time from column 10 and the direction from
     * column 7, where 1 is labelled Outgoing and any other value Incoming; the column positions
     * depend on the query behind the cursor.
     */
    public String getHistoryDetail(Cursor c, int all) 
    {
    	// A null cursor yields the literal text "null", which the caller renders as is.
    	if(c == null)
    		return "null";
    	StringBuilder sb = new StringBuilder();
    	Log.v(TAG, "Recents: c.getCount(): "+c.getCount());
    	// The array has one slot per row, so the three slots the shortened branch fills always fit
    	// because that branch needs more than three rows.
    	String[] startTime = new String[c.getCount()];
    	// With more than three rows and all == 0, only the first three are listed, followed by a
    	// "..." line; for example 5 rows give 3 lines plus "...". In every other case all rows are
    	// listed.
    	if(c.getCount() > 3 && all == 0)
    	{
    		if (c.moveToFirst()) 
    		{
    			for (int i = 0; i < 3; i++) 
    			{
    				startTime[i] = c.getString(10);
    				startTime[i].replace("\n", " ");
    				startTime[i].replace("\r", " ");
    				if(c.getInt(7) == 1)
    					sb.append("<span><small>" + getText(R.string.Outgoing) + ": </small><span>");
    				else
    					sb.append("<span><small>" + getText(R.string.Incoming) + ": </small><span>");
    				sb.append("<span><small>" + startTime[i] + "</small><span><br>");
    				c.moveToNext();
    				Log.v(TAG, "Recents: startTime["+i+"]"+startTime[i]);
    			}
    		}
    		sb.append("<span><small>...</small><span><br>");
    	}
    	else
    	{
    		if (c.moveToFirst()) 
    		{
    			for (int i = 0; i < c.getCount(); i++) 
    			{
    				startTime[i] = c.getString(10);
    				startTime[i].replace("\n", " ");
    				startTime[i].replace("\r", " ");
    				if(c.getInt(7) == 1)
    					sb.append("<span><small>" + getText(R.string.Outgoing) + ": </small><span>");
    				else
    					sb.append("<span><small>" + getText(R.string.Incoming) + ": </small><span>");
    				sb.append("<span><small>" + startTime[i] + "</small><span><br>");
    				c.moveToNext();
    				Log.v(TAG, "Recents: startTime["+i+"]"+startTime[i]);
    			}
    		}
    		// call_show_all must already be assigned, which showCallDetail does before its first
    		// call; a full listing hides it, for example 3 rows with all == 0.
    		call_show_all.setVisibility(View.GONE);
    	}
    	return sb.toString();
    }
    
    /**
     * get amount of call history
     */
    public int getAmount(String rid)
    {
    	// Counts the detail rows for rid on the current page (as showCallDetail picks them), using its
    	// own DatabaseManager that is closed on both paths. No rows give 1 rather than 0.
    	DatabaseManager dbm = new DatabaseManager(this);
    	Cursor cur = null;
    	// Starts at 1, so a missing or empty cursor still returns 1; 4 rows return 4.
    	int count = 1;
    	 switch (callCurrentPage) 
		 {
	 	 case CALL_PAGE_RECEIVED:
	 		cur = dbm.getReceivedCallDetail(rid);
	 		break;
	 	case CALL_PAGE_MISSED:
	 		cur = dbm.getMissedCallDetail(rid);
			break;
		 case CALL_PAGE_SEARCHED:
			cur = dbm.getReceivedCallDetail(rid);
			if (cur == null)
				cur = dbm.getMissedCallDetail(rid);
			break;
		 }
    	 // moveToFirst is false for an empty cursor, so the count is only taken when at least one
    	 // row exists.
    	 if(cur != null && cur.moveToFirst())
    	 {
    		 count = cur.getCount();
    		 cur.close();
    		 dbm.close();
    	 }else
    	 {
    		 dbm.close();
    	 }
    	 return count;
    }
    
    /**
     * Opens Contacts.db on demand, then returns true only when a contact row exists for rid and
     * its isfavorite column is 1.
     */
    public boolean checkisFavorite(String rid)
    {
    	Log.v(TAG, "Recents: checkisFavorite() remoteID： " + rid);
    	//check user exist or not
        if (Contacts.db==null)
        {
        	Contacts.db = new FriendsDB(recentsActivity);
        }
        Cursor c = Contacts.db.getContactByEasytalkId(rid);
        if(c.moveToFirst())
        {
        	int isfav = c.getInt(c.getColumnIndex("isfavorite"));
        	if(isfav==1){
        		return true;
        	}
        }
        c.close();
    	return false;
    }
    
    public static void recentsResume()
    {
    	// Acts only when the detail view is on screen: it slides that view out and restores
    	// call_view, leaving current_view unchanged.
    	if(current_view!=null && current_view!=call_view){
			current_view.startAnimation(AnimationUtils.loadAnimation(recentsActivity, R.anim.slide_back));
			if(call_view!=null){
				recentsActivity.setContentView(call_view);
				call_view.startAnimation(AnimationUtils.loadAnimation(recentsActivity, R.anim.slide_come));				
			}	
		}
    }
    
    /**
     * add someone to favorite
     */
    public void addToFavorite(String remoteID, String remoteName)
    {
    	// Two paths: a party already in the contacts database is updated to a favorite, and an
    	// unknown party is inserted through insertToFavorites.
    	Log.v(TAG, "Recents: addToFavorite() remoteID： " + remoteID+": remoteName: "+ remoteName);

    	FacebookAccount facc = new FacebookAccount();
      	// The favorite count is taken before any change and used both as favoriteindex and as the
      	// insert position, so the new entry goes last.
      	int size = Contacts.favoritelist.size();
      	//check user exist or not
        if (Contacts.db==null)
        {
        	Contacts.db = new FriendsDB(recentsActivity);
        }
        Cursor c = Contacts.db.getContactByEasytalkId(remoteID);
        
        if (c.moveToFirst())
        {
        	//get current record
    		String myuid = c.getString(c.getColumnIndex("userid"));
    		String emailorphone = c.getString(c.getColumnIndex("emailorphone"));
    		int isfav = c.getInt(c.getColumnIndex("isfavorite"));
    		// An existing favorite only gets a notice and the method returns here.
    		if(isfav == 1)
    		{
      	    	Toast t = Toast.makeText(getBaseContext(), "He Is Your Favorite Users Already!", Toast.LENGTH_SHORT); 
      	    	t.show();
      	    	return;
    		}
    	    facc.userid = myuid;
    	    facc.easytalkid = remoteID;
    	    facc.accountname = remoteName;
    	    facc.firstname = remoteName;
    	    facc.sort_key = Consts.Methods.getPinYin(remoteName);
    	    facc.hasuserphoto = 0;
    	    facc.userphoto = null;
    	    facc.iseasytalkuser = 1;
    	    facc.isfavorite = 1;        		
    	    facc.favoriteindex = size;
    	    facc.emailorphone = emailorphone;
    	  //User does not have user photo, use default photo
    	    Bitmap cachedImage = BitmapFactory.decodeResource(getResources(),R.drawable.head);
			byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
			facc.userphoto = imageByte;
			facc.hasuserphoto = 0;        
        	 
			Log.v(TAG, "Recents :Add To Favorite facc.userid: "+ facc.userid);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.accountname: "+ facc.accountname);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.firstname: "+ facc.firstname);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.sort_key: "+ facc.sort_key);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.iseasytalkuser: "+ facc.iseasytalkuser);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.isfavorite: "+ facc.isfavorite);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.favoriteindex: "+ facc.favoriteindex);
	 	    Log.v(TAG, "Recents :Add To Favorite facc.emailorphone: "+ emailorphone);
	 	    // Names equal to "unkown" or "Unknown", ignoring case and surrounding spaces, are not
	 	    // written to the database.
	 	    if(!remoteName.trim().equalsIgnoreCase("unkown") && !remoteName.trim().equalsIgnoreCase("Unknown")){
	 	    	Contacts. db.updateUserToFavorites(facc);
            }else{
            	Toast t = Toast.makeText(getBaseContext(), "Unknown user can't add to favorites!", Toast.LENGTH_SHORT); 
         	    t.show();
	 	    	Log.v(TAG, "Recents :isEasytalkUser() name is unkown userid is "+facc.userid);
	 	   }
	   	    //Update Favorites 
	 	   Contacts.favoritelist.add(size, facc);
	 	   Contacts.Editable=false;
      	 	
      	 	// add_favorite is null until a detail view has been shown, so the button is hidden
      	 	// only when one exists.
      	 	if(add_favorite!=null)
      	    	add_favorite.setVisibility(View.GONE);
      	 	Toast t = Toast.makeText(getBaseContext(), "Add To Favorite Succeed.", Toast.LENGTH_SHORT); 
    	    t.show();
        }
        else
        {//There Is Not Such A Record In FriendsDB
        	Log.v(TAG, "Recents: FriendsDB has no record about :" + remoteID); 
          	// With no contact row, known names are inserted as new contacts; unknown names only
          	// get a notice.
          	if(!remoteName.trim().equalsIgnoreCase("unkown") && !remoteName.trim().equalsIgnoreCase("Unknown")){
          	 	insertToFavorites(remoteID, remoteName);
		 	}else{
 	        	Toast t = Toast.makeText(getBaseContext(), "Unknown user can't add to favorites!", Toast.LENGTH_SHORT); 
 	    	    t.show();
           	 	Log.v(TAG, "Recents :isEasytalkUser() name is unkown userid is "+facc.userid);
		 	}
        }
        c.close();
    }
    
    private void insertToFavorites(String remoteID, String remoteName)
    {
    	Log.v(TAG, "Recents: insertToFavorites()...");
    	// A null or empty name only logs, with no insert and no toast.
    	if (remoteName != null && !"".equals(remoteName))
    	{
    		if (Contacts.db==null)
            {
            	Contacts.db = new FriendsDB(recentsActivity);
            }

            FacebookAccount facebook = new FacebookAccount();  
            // remoteID fills both userid and easytalkid, and the name doubles as emailorphone,
            // since no contact record exists to supply them.
            facebook.userid = remoteID;
			facebook.easytalkid = remoteID;
			facebook.accountname = remoteName;  //displayname
			facebook.firstname = remoteName;
			facebook.iseasytalkuser = 1;
			facebook.isfavorite = 1;
        	//Insert item to end of list
			facebook.favoriteindex = Contacts.favoritelist.size();
			facebook.emailorphone = remoteName;
			facebook.sort_key = Consts.Methods.getPinYin(remoteName);
        	
				//User does not have user photo, use default photo
			Bitmap cachedImage = BitmapFactory.decodeResource(getResources(),R.drawable.head);
			byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
			facebook.userphoto = imageByte;
        	 
			facebook.hasuserphoto = 0;
                                 
            Log.v(TAG, "Recents :insertToFavorites() .userid: "+ facebook.userid);
            Log.v(TAG, "Recents :insertToFavorites() .accountname: "+ facebook.accountname);
            Log.v(TAG, "Recents :insertToFavorites() friendsDB  .firstname: "+ facebook.firstname);
            
            long rc = Contacts.db.insertByEasyTalkID(facebook);
            // A return of -1 is only logged; the success toast follows the insert whatever rc is.
            if(rc == -1) {
                	
            	Log.v(TAG, "Recents :insertToFavorites()  insert fails for userid = "+ facebook.userid);
            }
            Toast t = Toast.makeText(getBaseContext(), "Add To Favorite Succeed.", Toast.LENGTH_SHORT); 
    	    t.show();
    	}else
    	{
    		Log.v(TAG, "Recents :insertToFavorites(), empty display name");
    	}
    	
    }
    
    /**
     * search call history list by name
     */
    public void searchHistoryFromName(String searchText) 
    {
    	// The search results reuse the calls layout, inflated fresh like the received and missed
    	// pages.
    	call_view = inflater.inflate(R.layout.calls, null);
    	setContentView(call_view);
    
    	//listview
        searchedList = (ListView)findViewById(R.id.calls_history);
        //column for item to display
    	String[] from = new String[] {"callremotename"};
    	//field id to contain item
        int[] to = new int[] {R.id.call_row_id, R.id.call_row_number, R.id.call_row_timestamp};
        
        //close previous cursor first
        if(searchCursor!= null)
        	searchCursor.close();
        //search call list from database
        if(searchCursor != null && searchCursor.getCount() != 0)
     	{
        	searchCursor.close();
        	searchCursor = calldbM.getSearchCalls(searchText);
     	}
        else 
        {
        	//first time
        	searchCursor = calldbM.getSearchCalls(searchText);
        }
        if(searchCursor == null)
        {
        	Log.v(TAG, "Recents: searchCalls(), searchCall is null");
        }
        //set up mapping 
        searchedAdapter = new CallsAdapter(this, R.layout.call_row, searchCursor, from, to);
        int sz = searchedAdapter.getCount();
        Log.v(TAG, "Recents: searchCalls(), sz = " + sz);
        searchedList.setAdapter(searchedAdapter);
        // While the search list is showing, showCallDetail and getAmount take the received calls,
        // else the missed ones, and deleteOneCall both.
        callCurrentPage = CALL_PAGE_SEARCHED;
        current_view = call_view;
    }
    
    /**
     * set up new display name
     */
    public void modifyDisplayName(String remoteId, String displayname)
    {
    	// The call records are renamed first; the contacts database is changed only when a contact
    	// exists for remoteId.
    	calldbM.updateCallDisplayname(remoteId,displayname);
    	//call Contact.db to make new displayname for contacts
		if (Contacts.db==null)
        {
        	Contacts.db = new FriendsDB(recentsActivity);
        }
		Cursor c = Contacts.db.getContactByEasytalkId(remoteId);
        if(c.getCount()>0)
        {
        	Contacts.db.updateDisplayname(remoteId,displayname);
        	// Clearing the static adapter reference leaves it to the contacts screen to rebuild it
        	// with the new name.
        	Contacts. contactsListAdapter=null;
        }
        c.close();
        // Only the received and missed pages are redrawn; on the searched page the list keeps the
        // old names until the next search.
        if(callCurrentPage == CALL_PAGE_RECEIVED)
        {
        	showReceivedCalls();
        }else if(callCurrentPage == CALL_PAGE_MISSED)
        {
        	showMissedCalls();
        }
    }
    
    
	@Override
  	protected void onResume()
    {    	
    	super.onResume();
    }
        
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {    	
    	// Each cursor is closed and set to null, so a later fetch treats it as the first query.
    	super.onDestroy();
    	//close cursor
    	if(callCursor != null)
    	{
    		callCursor.close();
    		callCursor = null;
    	}
    	if(receivedCursor != null)
    	{
    		receivedCursor.close();
    		receivedCursor = null;
    	}
    	if(trashCursor != null)
    	{
    		trashCursor.close();
    		trashCursor = null;
    	}
    	if(missedCursor != null)
    	{
    		missedCursor.close();
    		missedCursor = null;
    	}
    	if(searchCursor != null)
    	{
    		searchCursor.close();
    		searchCursor = null;
    	}
    	//close db
    	if(calldbM != null)
    	{
    		calldbM.close();
    	}	
    	// Clearing the static reference stops other screens from reaching this destroyed activity.
    	recentsActivity = null;
    }   
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
  		// Every key returns true, so the activity consumes all key presses; only Back shows a
  		// dialog.
  		boolean eventHandled = true;
 		switch (keyCode) 
        {
	 		case KeyEvent.KEYCODE_BACK:
	 			new AlertDialog.Builder(this)
	 			.setMessage(R.string.Leave_to_background)
	 			.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int which) {
		             }  
		         })  
		         .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int whichButton) 
	                  {
		            	  // During a call, Yes switches to the Calls tab and starts the home
		            	  // screen, leaving the app running in the background.
		            	  if(general.isInCall()){
		                	//switch to calls tab
		            		  Luncher.tabHost.setCurrentTabByTag("Calls");
		            	  	  Intent intent=new Intent(Intent.ACTION_MAIN);
		            	  	  intent.addCategory(Intent.CATEGORY_HOME);
		            	  	  startActivity(intent);
		            	  }else{
	                    	// With no call, Yes finishes each other screen still held in its
	                    	// static field, then this activity, and asks for garbage collection.
	                    	if(Luncher.luncherActivity != null)
	                    		Luncher.luncherActivity.finish();

	                    	if(Messages.messagesActivity != null)
	                    		Messages.messagesActivity.finish();

	                    	if(Contacts.contactsActivity != null)
	                    		Contacts.contactsActivity.finish();

	                    	if(DialPadActivity.dialActivity != null)
	                    		DialPadActivity.dialActivity.finish();

	                    	if(Settings.settingsActivity != null)
	                    		Settings.settingsActivity.finish();

	                    	finish();
	                    	System.gc();
		            	  }
						} 
		             })  
		             .show();		         
		         break;
	        default:
	            eventHandled = true;
	            break;
        }
		return eventHandled;
	}	
    
}
