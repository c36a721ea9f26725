/*
 * Runs the messages tab: a list of conversation summaries (received, trash or search results) and,
 * after one is picked, a chat page for a single remote party where text, emoji, media, location
 * and voice messages are composed and stored. Most state is static (cursors, adapters, list views,
 * the database manager and the activity itself), so static helpers such as deleteMessage and
 * MessagesResume act on whichever page was built last. A detail page is built by showMsgDetail,
 * which loads the summary and detail cursors and then calls msgDetail to inflate and wire the
 * views. Sending goes through replyMessage, which classifies the body by its tags and stores one
 * or two rows through Luncher.sendOneMsg. Picker and camera results come back through
 * onActivityResult, which turns them into tagged text and sends it with replyMessage.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnodex.adapter.MessagesAdapter;
import com.dalnodex.adapter.MessagesDetailAdapter;
import com.dalnodex.ui.ResizeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Messages extends Activity implements View.OnClickListener {
	private static final String TAG = "Messages";

	/**
	 * Popup with the call and cancel buttons from messageCall; null while no such popup is open,
	 * which is what the back key handler checks first.
	 */
	private PopupWindow callWindow = null;

	/**
	 * Set in onCreate and cleared in onDestroy; static code and the handler cast it back to
	 * Messages to reach msgText and msgNewVisibility, so those paths need a live instance.
	 */
	public static Activity messagesActivity;
	/**
	 * Strip of media buttons on the chat page; its visibility is checked by the back key, the
	 * resize and layout listeners and visibleTab to decide whether the tab bar may show.
	 */
	public static View msgAddBar;
	/**
	 * Read by showing code elsewhere; startMessagesEdit and stopMessagesEdit flip it and then
	 * rebind the list adapter so the rows are drawn again.
	 */
	public static boolean MessageEditable = false;
	public static String currentRemoteName = "Unknown";
	/**
	 * Output location handed to the camera for a photo; onActivityResult falls back to it when the
	 * camera returns no data URI, then clears it.
	 */
	private static Uri imageUri = null;
	private static ImageView msgAdd;

	// message detail
	private LayoutInflater flater;
	protected LayoutInflater layoutInflater;
	protected Activity myActivity;
	private Cursor msgCursor;
	public EditText msgText;
	private Button msgSend;
	private ImageButton msgNew;
	private static PopupWindow PictureMenuWindow;
	private static PopupWindow VideoMenuWindow;
	private static boolean menu_display = false; // 防止menu菜单被重复显示
	private static ListView Msgdetail_List;
	public MessagesDetailAdapter msgDetailAdapter;
	/**
	 * Message codes for inputHandler; the resize, layout and text listeners post them instead of
	 * changing views directly.
	 */
	public static final int MSG_RESIZE_VISIBLE = 1;
	public static final int MSG_RESIZE_GONE = 2;
	public static final int MSG_RESIZE_ADDBAR_GONE = 3;
	public static final int MSG_MAX_TEXT = 4;
	public static final int MSG_SPECIAL_CHAR = 5;
	/**
	 * Character cap on the input box; typing past it trims the text back to this many characters.
	 */
	private static final int MAX_TEXT_SIZE = 250;
	/**
	 * Set by onActivityResult after most picker results so that the next shrink seen by the resize
	 * listener is consumed once and does not hide the tab bar.
	 */
	private static boolean showAddBar = false;
	private ResizeLayout resizeLayout;

	private static View message_view;
	private static View content_view;
	/**
	 * Which list is on screen (one of the MESSAGE_PAGE_* values); deleteMessage and the edit
	 * toggles branch on it.
	 */
	public static int messageCurrentPage = 1;
	/**
	 * Shared list cursors, each kept open while its adapter uses it and requeried after database
	 * changes; onDestroy closes them all.
	 */
	public static Cursor receivedCursor, sentCursor, trashCursor;
	/**
	 * The name receivedCursor lists, or "" when it lists every undeleted message.
	 */
	private static String receivedFilter = "";
	public static DatabaseManager dbM;
	private static ListView receivedList, sentList, trashList;
	public static MessagesAdapter receivedAdapter;
	public static MessagesAdapter trashAdapter;
	public static MessagesAdapter sentAdapter;

	protected static String remoteName = null;
	protected static String remoteID = null;
	/**
	 * Layout height recorded on the first layout of a chat page; zero until then. The resize
	 * listeners compare against it to tell a keyboard-shrunk layout from the full one.
	 */
	private static int baseHeight = 0;

	/**
	 * Summary row for the open conversation, read by replyMessage for the running message count in
	 * the msgFrom "total" column.
	 */
	private Cursor sumCursor;

	private static final String NAVIGATION_RECEIVED = "Received";
	private static final String NAVIGATION_TRASH = "Trash";

	// For search
	public static MessagesAdapter searchAdapter;
	private static ListView searchList;
	public static Cursor searchCursor;
	/**
	 * Values of messageCurrentPage; each show method sets its own value after building the list.
	 */
	public static final int MESSAGE_PAGE_RECEIVED = 1;
	public static final int MESSAGE_PAGE_SENT = 2;
	public static final int MESSAGE_PAGE_TRASH = 3;
	public static final int MESSAGE_PAGE_SEARCH = 4;

	// requestCode
	private static final int REQUEST_IMAGE = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; voice and
	 * location return their content as extras rather than as a data URI.
	 */
	private static final int REQUEST_CAMERA_IMAGE = 2;
	private static final int REQUEST_VIDEO = 3;
	private static final int REQUEST_CAMERA_VIDEO = 4;
	private static final int REQUEST_LOCATION = 5;
	private static final int REQUEST_VOICE = 6;

	/**
	 * Posting these changes defers them until the current callback returns; setting text from
	 * inside onTextChanged, for example, would re-enter the watcher while it is still running.
	 */
	private static Handler inputHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case MSG_RESIZE_VISIBLE:
					Log.v(TAG, "MSG_RESIZE_VISIBLE");

					System.out.println("msg resize visible");
					Luncher.radioGroup.setVisibility(View.VISIBLE);
					break;

				case MSG_RESIZE_GONE:
					Log.v(TAG, "MSG_RESIZE_GONE");

					System.out.println("msg resize gone");
					Luncher.radioGroup.setVisibility(View.GONE);
					break;

				case MSG_RESIZE_ADDBAR_GONE:
					Log.v(TAG, "MSG_RESIZE_ADDBAR_GONE");

					System.out.println("msg resize gone");
					msgAddBar.setVisibility(View.GONE);
					msgAdd.setBackgroundResource(R.drawable.be415);
					break;

				case MSG_MAX_TEXT:
					// Keeps the first MAX_TEXT_SIZE characters and puts the cursor at the end; a
					// 260-character body becomes characters 0 to 249 with the cursor at 250.
					String msgStr = (String) msg.obj;
					((Messages) Messages.messagesActivity).msgText.setText(msgStr
							.substring(0, MAX_TEXT_SIZE));
					((Messages) Messages.messagesActivity).msgText
							.setSelection(MAX_TEXT_SIZE);
					break;

				case MSG_SPECIAL_CHAR:
					// Rewrites the text with one space appended and moves the cursor past it; "a&"
					// becomes "a& " with the cursor at 3.
					String msgStr2 = (String) msg.obj;
					((Messages) Messages.messagesActivity).msgText.setText(msgStr2
							+ " ");
					((Messages) Messages.messagesActivity).msgText
							.setSelection(msgStr2.length() + 1);
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "Messages: onCreate()");

		// The received list is built before any search intent is read, so a launch by search first
		// shows every undeleted message and then rebuilds the list with the query as the name
		// filter.
		messagesActivity = this;
		flater = getLayoutInflater();
		message_view = flater.inflate(R.layout.messages, null);
		dbM = new DatabaseManager(this);

		showReceivedMessages("");

		// With DEFAULT_KEYS_SEARCH_LOCAL, typing on this activity without a focused text field
		// starts a local search, which arrives through onNewIntent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		handleSearchQuery(getIntent());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled as a cascade, closing only the topmost thing per press: the call popup,
		// then the media strip, then a picture or video menu, then the chat page, and only then
		// leaving for the Recents tab. Every branch returns true so the activity itself is never
		// finished by back.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (callWindow != null) {
					callWindow.dismiss();
					callWindow = null;
					return true;
				} else if (msgAddBar != null
						&& msgAddBar.getVisibility() == View.VISIBLE) {
					msgAddBar.setVisibility(View.GONE);
					msgAdd.setBackgroundResource(R.drawable.be415);
					Luncher.radioGroup.setVisibility(View.VISIBLE);

					return true;
				} else if (menu_display) {
					closeMenuWindow();
					return true;
				} else if ((Luncher.messages_current_page != 0)) {
					// A non-zero messages_current_page means a chat page is showing (msgDetail
					// sets 1), so back slides to the list and restores the list title.
					Messages.MessagesResume();
					((Luncher)Luncher.luncherActivity).Change_Messages_title(0);
					return true;
				} else {
					Luncher.tabHost.setCurrentTabByTag("Recents");
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * Closes the media strip if open and always shows the tab bar; the media button icon is reset
	 * with the strip so the two stay in step.
	 */
	public void visibleTab() {
		if (msgAddBar != null && msgAddBar.getVisibility() == View.VISIBLE) {
			msgAdd.setBackgroundResource(R.drawable.be415);
			msgAddBar.setVisibility(View.GONE);
		}

		Luncher.radioGroup.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// dbM is static and onDestroy nulls it, so a resumed instance recreates it before any
		// query uses it.
		if (dbM == null) {
			dbM = new DatabaseManager(this);
		}
		
		((Luncher)Luncher.luncherActivity).hideSoftInput(msgText);
		((Luncher)Luncher.luncherActivity).hideSoftInput(Luncher.msgSearchText);
		
		 Log.v(TAG,"Messages : on Resume ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		((Luncher)Luncher.luncherActivity).hideSoftInput(msgText);

		Log.v(TAG, "onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.v(TAG, "onStop()");

		// Popups are dismissed and dropped here so none stays attached to a window that is no
		// longer in front.
		if (VideoMenuWindow != null) {
			VideoMenuWindow.dismiss();
			VideoMenuWindow = null;
		}
		if (PictureMenuWindow != null) {
			PictureMenuWindow.dismiss();
			PictureMenuWindow = null;
		}
		if (callWindow != null) {
			callWindow.dismiss();
			callWindow = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v(TAG, "onDestroy()");

		// Each cursor is closed and nulled; the static ones are shared with static helpers, which
		// must not run on this instance after this point.
		if (receivedCursor != null) {
			receivedCursor.close();
			receivedCursor = null;
		}
		if (sentCursor != null) {
			sentCursor.close();
			sentCursor = null;
		}
		if (trashCursor != null) {
			trashCursor.close();
			trashCursor = null;
		}
		if (searchCursor != null) {
			searchCursor.close();
			searchCursor = null;
		}
		if (msgCursor != null) {
			msgCursor.close();
			msgCursor = null;
		}
		if (sumCursor != null) {
			Log.v(TAG, "close sumCursor");
			sumCursor.close();
			sumCursor = null;
		}
		if (dbM != null) {
			dbM.close();
			dbM = null;
		}

		messagesActivity = null;
	}

	// set messages editable
	public void startMessagesEdit() {
		MessageEditable = true;
		Log.v(TAG, "Messages : Editable=" + MessageEditable);

		// Only the list on screen is rebound; reassigning the same adapter makes the list build
		// its rows again after the flag change.
		if (receivedList != null
				&& messageCurrentPage == MESSAGE_PAGE_RECEIVED) {
			receivedList.setAdapter(receivedAdapter);
		}
		if (trashList != null && messageCurrentPage == MESSAGE_PAGE_TRASH) {
			trashList.setAdapter(trashAdapter);
		}
	}

	// set messages not-editable
	public void stopMessagesEdit() {
		MessageEditable = false;
		Log.v(TAG, "Messages : Editable=" + MessageEditable);

		if (receivedList != null
				&& messageCurrentPage == MESSAGE_PAGE_RECEIVED) {
			receivedList.setAdapter(receivedAdapter);
		}
		if (trashList != null && messageCurrentPage == MESSAGE_PAGE_TRASH) {
			trashList.setAdapter(trashAdapter);
		}
	}

	// back from message detail page
	public static void MessagesResume() {
		// Uses messagesActivity for the animations and setContentView, so it only works while the
		// activity is alive. Resetting messages_current_page to 0 is what makes the next back
		// press leave the tab.
		if (content_view != null) {
			content_view.startAnimation(AnimationUtils.loadAnimation(
					messagesActivity, R.anim.slide_back));
		}
		if (message_view != null) {
			messagesActivity.setContentView(message_view);
			Luncher.messages_current_page = 0;
			message_view.startAnimation(AnimationUtils.loadAnimation(
					messagesActivity, R.anim.slide_come));
		}
	}

	private void fetchReceivedMessagesByName(String[] from, String rname) {
		Log.v(TAG, "Messages: fetchReceivedMessagesByName()");
		
		// The old cursor is closed before the query so repeated filters do not leave cursors open.
		if (receivedCursor != null) {
			receivedCursor.close();
			receivedCursor = null;
		}
		receivedCursor = dbM.getUndeletedMessagesByName(from, rname);

		if ((receivedCursor != null) && (receivedCursor.getCount() > 0)) {
			Log.v(TAG, "Messages: fetchReceivedMessagesByName(), #msg = " + receivedCursor.getCount());
		}
	}

	// Show received messages
	public void showReceivedMessages(String nameFilter) {
		// Rebuilds the list view on every call, since a chat page may have replaced the content
		// view. The adapter is created once when none exists; after that the cursor is either
		// requeried (same filter as last time) or fetched again and wrapped in a new adapter
		// (different filter).
		Log.v(TAG, "Messages: showReceivedMessage()");
	
		Luncher.radioGroup.setVisibility(View.VISIBLE);
		message_view = flater.inflate(R.layout.messages, null);
		setContentView(message_view);

		receivedList = (ListView) findViewById(R.id.message_list);
		msgNew = ((ImageButton) findViewById(R.id.message_add));
		msgNew.setOnClickListener(this);

		// The fourth projection entry is a SQLite expression that turns the stored Unix seconds
		// into a local date-time string.
		String[] from = new String[] { "_id",
				"remotename", "message",
				"datetime(timestamp, 'unixepoch', 'localtime')", "status" };
		int[] to = new int[] { R.id.message_id, R.id.message_name,
				R.id.message_timestamp, };

		// First run only: receivedFilter still holds its initial "", so a first call with "" is
		// then also requeried by the block below.
		if (receivedAdapter == null) {
			Log.v(TAG,
					"Messages: showReceivedMessages(): receivedAdapter is null");

			// An empty nameFilter lists every undeleted message. Any other value, such as a search
			// query, filters by name.
			if ("".equals(nameFilter)) {
				if (receivedCursor != null) {
					receivedCursor.close();
					receivedCursor = null;
				}
				receivedCursor = dbM.getUndeletedMessages(from);
			} else {
				fetchReceivedMessagesByName(from, nameFilter);
			}

			if (receivedCursor == null) {
				Log.v(TAG,
						"Messages: showReceivedMessages(), receivedCursor is null");
			}

			receivedAdapter = new MessagesAdapter(this, R.layout.message_row,
					receivedCursor, from, to);
		}

		// A cursor fetched with the same filter is only requeried; another filter fetches anew.
		if (receivedCursor != null && nameFilter.equals(receivedFilter)) {
			receivedCursor.requery();
		} else {
			if ("".equals(nameFilter)) {
				if (receivedCursor != null) {
					receivedCursor.close();
				}
				receivedCursor = dbM.getUndeletedMessages(from);
			} else {
				fetchReceivedMessagesByName(from, nameFilter);
			}

			if (receivedCursor == null) {
				Log.v(TAG,
						"Messages: showReceivedMessages(), receivedCursor is null");
			}

			receivedAdapter = new MessagesAdapter(this, R.layout.message_row,
					receivedCursor, from, to);
		}

		// Recorded after the fetch so the next call can tell whether its filter matches the
		// cursor's; a search for "Ann" followed by the tab's "" refetches, while two "" calls in a
		// row only requery.
		receivedFilter = nameFilter;
		receivedList.setAdapter(receivedAdapter);

		messageCurrentPage = MESSAGE_PAGE_RECEIVED;

		msgNewVisibility();
	}

	private void msgNewVisibility() {
		Log.v(TAG, "msgNewVisibility()");

		// An empty or missing cursor shows the new-message button in place of the list, so the
		// user still has something to press.
		if (receivedCursor == null || receivedCursor.getCount() == 0) {
			msgNew.setVisibility(View.VISIBLE);
			receivedList.setVisibility(View.GONE);
		} else {
			Log.v(TAG, "msgNewVisibility() : receivedCursor.getCount() = "
					+ receivedCursor.getCount());
			msgNew.setVisibility(View.GONE);
			receivedList.setVisibility(View.VISIBLE);
		}
	}

	// Show deleted messages
	private void showDeletedMessages() {
		// Same shape as showReceivedMessages but without a filter: the adapter is made once, and
		// later calls requery the existing trash cursor or fetch one when it is missing.
		Log.v(TAG, "Messages: showDeletedMessage()");

		message_view = flater.inflate(R.layout.messages, null);
		setContentView(message_view);

		trashList = (ListView) findViewById(R.id.message_list);

		Log
				.v(TAG,
						"Messages: showDeletedMessages(): trashAdapter is null");

		String[] from = new String[] { "_id",
				"remotename", "message",
				"datetime(timestamp, 'unixepoch', 'localtime')", "status" };
		int[] to = new int[] { R.id.message_id, R.id.message_name,
				R.id.message_timestamp, };

		if (trashAdapter == null) {
			// An empty trash cursor is closed and fetched again rather than requeried.
			if (trashCursor != null && trashCursor.getCount() != 0) {
				trashCursor.requery();
			} else {
				if (trashCursor != null && trashCursor.getCount() == 0) {
					trashCursor.close();
					trashCursor = null;
				}

				trashCursor = dbM.getDeletedMessages(from);
			}
			if (trashCursor == null) {
				Log
						.v(TAG,
								"Messages: showDeletedMessages(), trashCursor is null");
			}

			trashAdapter = new MessagesAdapter(this, R.layout.message_row,
					trashCursor, from, to);
		}


		// Runs on every call, so a cursor just created above is requeried once more before it is
		// shown.
		if (trashCursor != null) {
			trashCursor.requery();
		} else {
			trashCursor = dbM.getDeletedMessages(from);
			if (trashCursor == null) {
				Log
						.v(TAG,
								"Messages: showDeletedMessages(), trashCursor is null");
			}

			trashAdapter = new MessagesAdapter(this, R.layout.message_row,
					trashCursor, from, to);
		}

		// Tells the list the data changed before binding, so rows reflect the requery.
		trashAdapter.notifyDataSetChanged();
		trashList.setAdapter(trashAdapter);

		messageCurrentPage = MESSAGE_PAGE_TRASH;
	}

	/**
	 * Any value other than the two navigation names leaves the content view alone but still resets
	 * messages_current_page to 0.
	 */
	public void msgNavigation(String page) {
		Log.v(TAG, "Messages: msgNavigation(), string = " + page);

		if (page.equals(NAVIGATION_RECEIVED)) {
			showReceivedMessages("");
		} else if (page.equals(NAVIGATION_TRASH)) {
			showDeletedMessages();
		}

		Luncher.messages_current_page = 0;
	}

	private void handleSearchQuery(Intent queryIntent) {
		// Only ACTION_SEARCH intents are acted on; a normal launch intent passes through without
		// effect.
		String queryAction = queryIntent.getAction();

		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearch(queryIntent);
		}
	}

	// Handle single new incoming search intent
	@Override
	protected void onNewIntent(Intent intent) {
		// Stored with setIntent so a later getIntent returns this search rather than the launch
		// intent.
		setIntent(intent);
		handleSearchQuery(intent);
	}

	private void onSearch(Intent intent) {
		// The query string becomes the received list's name filter; a null query would reach
		// nameFilter.equals in showReceivedMessages.
		String queryString = intent.getStringExtra(SearchManager.QUERY);

		showReceivedMessages(queryString);
	}

	// messages trash tab
	public void messageTrash() {
		Log.v(TAG, "Messages: messageTrash()");

		showDeletedMessages();
	}

	public static void deleteMessage(int id) {
		// Received and sent items are soft-deleted by setting their status to MESSAGE_STATUS_DEL,
		// which moves them to the trash list. From the trash page the summary row is removed
		// outright and its detail rows with it. The list refreshes only when the update or delete
		// reports at least one row.
		int rc = 0;

		switch (messageCurrentPage) {
			// from received page
			case MESSAGE_PAGE_RECEIVED:
				// The id is repeated in the values, so the update writes the same _id back along
				// with the new status.
				ContentValues values = new ContentValues();
				values.put("_id", Integer.toString(id));
				values.put("status", Integer.toString(DatabaseHelper.MESSAGE_STATUS_DEL));
				rc = dbM.updateMessage(id, values);
				if (rc >= 1) {
					receivedCursor.requery();
					receivedList.setAdapter(receivedAdapter);

					((Messages) messagesActivity).msgNewVisibility();
				}
				break;

			// from sent page
			case MESSAGE_PAGE_SENT:
				ContentValues vals = new ContentValues();
				vals.put("_id", Integer.toString(id));
				vals.put("status", Integer.toString(DatabaseHelper.MESSAGE_STATUS_DEL));
				rc = dbM.updateMessage(id, vals);

				if (rc >= 1) {
					sentCursor.requery();
					sentList.setAdapter(sentAdapter);
				}
				break;

			// from deleted page
			case MESSAGE_PAGE_TRASH:
				// The remote id is read before the summary row goes, because the detail rows are
				// keyed by remote id and cannot be found once the summary is deleted. Index 3 is
				// remoteid in the msgFrom projection.
				Cursor c = dbM.getMessage(msgFrom, id);
				if (c != null && c.getCount() >= 1) {
					c.moveToFirst();
					String rid = c.getString(3);
					c.close();

					rc = dbM.deleteMessage(id);
					// Detail rows are deleted whatever the summary delete returns; only the list
					// refresh waits on rc.
					dbM.deleteMsgDetail(rid);
					if (rc >= 1) {
						trashCursor.requery();
						trashList.setAdapter(trashAdapter);
					}
				}
				break;
		}
	}

	public void messageCall(View view) {
		// layoutInflater is assigned in msgDetail, so this must run after a chat page has been
		// built.
		View layout = layoutInflater.inflate(R.layout.message_call, null);

		callWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		callWindow.setAnimationStyle(R.style.PopupAnimation);
		callWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER, 0, 0);

		Button callTV = (Button) layout.findViewById(R.id.message_call_call);
		Button cancelTV = (Button) layout
				.findViewById(R.id.message_call_cancel);

		// Indices 3 and 4 are remoteid and remotename in detailFrom; msgDetail moved msgCursor to
		// its first row. Without a detail cursor the last remote stored by showMsgDetail is used.
		String id = (msgCursor == null) ? remoteID : msgCursor.getString(3);
		String rName = (msgCursor == null) ? remoteName : msgCursor
				.getString(4);

		callTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				callWindow.dismiss();
				callWindow = null;
				visibleTab();
				Log.v(TAG, "Messages: messageCall(), callTV.onClick()");

				// The detail cursor is closed but kept in the field; receiveMessage and
				// replyMessage requery it only while its count is non-zero, and otherwise fetch a
				// new one.
				if (msgCursor != null) {
					msgCursor.close();
				}
				
                // Curid -1 goes to Luncher.cbHandler because no conversation is open once the call
                // starts; showMsgDetail sends the open conversation's id the same way.
                Message msgredraw= new Message();
                Bundle dataredr = new Bundle();
                dataredr.putInt("type",0);
                dataredr.putInt("Curid",-1);
                msgredraw.setData(dataredr);
                Log.v(TAG,"message detail界面返回call界面，通知重绘icon");
				Luncher.cbHandler.sendMessage(msgredraw);
				Log.v(TAG,"message detail界面返回call界面，重绘icon成功！");

				// The Calls tab is shown before makeCall so the call starts with that tab in
				// front.
				Luncher.tabHost.setCurrentTabByTag("Calls");
				((DialPadActivity) DialPadActivity.dialActivity).makeCall(id,
						rName, true);
			}
		});
		cancelTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (callWindow != null) {
					callWindow.dismiss();
					callWindow = null;
				}
			}
		});
	}

	public void messageNew() {
		// The three tab switches run in this order and leave Messages selected before
		// NewMsgActivity starts.
		Luncher.tabHost.setCurrentTabByTag("Contacts");
		Luncher.tabHost.setCurrentTabByTag("Calls");
		Luncher.tabHost.setCurrentTabByTag("Messages");

		Intent newMsg = new Intent(Messages.this,NewMsgActivity.class);
	    // A negative request code makes startActivityForResult act like startActivity, so
	    // onActivityResult is not delivered for this activity.
	    startActivityForResult(newMsg, -1);
	    Luncher.onOtherPage = true;
	}

	public void receiveMessage() {
        // Does nothing until a chat page has built msgDetailAdapter. A non-empty cursor is
        // requeried; an empty or missing one is fetched again for remoteID and gets a new adapter.
        if (msgDetailAdapter != null){
        	Log.v(TAG, "Messages: receiveMessage(), requery msgCursor");
            if ((msgCursor != null) && (msgCursor.getCount() != 0)) {
                msgCursor.requery();
            } else {
                msgCursor = dbM.getMessageDetail(detailFrom, remoteID);

                msgDetailAdapter = new MessagesDetailAdapter(myActivity,
                        R.layout.message_chatting, msgCursor, detailFrom, null,
                        0);
            }

            Msgdetail_List.setAdapter(msgDetailAdapter);
        }
    }

	/**
	 * Column projection for chat rows; code reads remoteid and remotename by position (3 and 4),
	 * so reordering this array changes what messageCall reads.
	 */
	private static final String[] detailFrom = new String[] { "_id", "localid",
			"localname", "remoteid", "remotename", "message", "messageid",
			"incoming", "isfirst", "isreceived",
			"datetime(timestamp, 'unixepoch', 'localtime')", "type",
			"filestatus" };

	/**
	 * Projection for summary rows; replyMessage reads "total" at index 6 and deleteMessage reads
	 * remoteid at index 3, both by position.
	 */
	public static final String[] msgFrom = new String[] { "_id", "localid",
			"localname", "remoteid", "remotename", "message", "total",
			"isreceived", "status", "datetime(timestamp, 'unixepoch', 'localtime')" };


	// Show message detail/content when select one record
	public void showMsgDetail(	int        mid,
			                    String     rid,
			                    String     rName,
			                    LayoutInflater inflater,
			                    Activity   activity,
			                    boolean    isPhone) {
		// Marks the conversation read, records remoteID and remoteName, notifies Luncher.cbHandler
		// of the open id, loads the detail cursor and hands off to msgDetail. A non-empty rid
		// selects by remote id; otherwise the summary row for mid supplies the remote id and name.
		Log.v(TAG, "Messages: showMsgDetail(), mid = " + mid);
		
		// 多人文本编辑界面时，点击内容列表查看多人消息
		if (NewMsgActivity.newMsgActivity != null) {
			// A group-send screen still open is finished first, so the chat page is not built
			// behind it.
			NewMsgActivity.newMsgActivity.finish();
		}

		if (dbM == null) {
			dbM = new DatabaseManager(this);
		}
		
		// Set the read status
		ContentValues vals = new ContentValues();
		// The same status value is applied by remote id or by message id below, depending on which
		// key the caller passed.
		vals.put("status", Integer.toString(DatabaseHelper.MESSAGE_STATUS_OLD));

		if (rid != null && !"".equals(rid)) {
			if (sumCursor != null) {
				sumCursor.close();
				sumCursor = null;
			}
			
			sumCursor = dbM.getMessage(msgFrom, rid);
			if ((sumCursor != null) && (sumCursor.getCount() >= 1)) {
				sumCursor.moveToFirst();
			} else {
				Log.v(TAG, "Messages: fetchMessageDetail(), no summary for rid = " + rid);
			}
			
			remoteID = rid;
			Log.v(TAG,"------>RemoteID = "+remoteID);

			remoteName = rName;

			int rnt = dbM.updateMessage(remoteID, vals);
			Log.v("MessagesshowMsgDetail(),update message status, rnt = ", String.valueOf(rnt));
		} else {
			// Here the read mark goes on before the summary is looked up, so an unknown mid
			// returns below with any matching row already marked read.
			int rnt = dbM.updateMessage(mid, vals);
			Log.v("MessagesshowMsgDetail(),update message status, rnt = ", String.valueOf(rnt));

			if (sumCursor != null) {
				sumCursor.close();
				sumCursor = null;
			}
			
			sumCursor = dbM.getMessage(msgFrom, mid);
			if ((sumCursor == null) || (sumCursor.getCount() < 1)) {
				Log.v(TAG, "Messages: fetchMessageDetail(), no summary for mid = " + mid);

				return;
			}

			sumCursor.moveToFirst();

			remoteID = sumCursor.getString(3);
			Log.v(TAG,"------>RemoteID = "+remoteID);

			remoteName = sumCursor.getString(4);
		}

        // A remote id that is not a number is sent as -3; null or text such as "abc" both land in
        // the catch.
        int curid =-1;
        try{
			curid = Integer.parseInt(remoteID);
		}
		catch(Exception e){
			Log.e(TAG,"remote id exception! remote id is"+remoteID);
			curid = -3;
		}
        currentRemoteName = remoteName;
        Log.v(TAG, "Messages: showMsgDetail(), currentRemoteName = " + currentRemoteName);
        
        Message msgredraw= new Message();
        Bundle dataredr = new Bundle();
        dataredr.putInt("type",0);
        Log.v(TAG,"进入message detail界面通知重绘制icon,curid="+remoteID);
        dataredr.putInt("Curid",curid);
        msgredraw.setData(dataredr);
		Luncher.cbHandler.sendMessage(msgredraw);
        
		if (msgCursor != null) {
			msgCursor.close();
			msgCursor = null;
		}

		// 获取要显示的消息记录
		msgCursor = dbM.getMessageDetail(detailFrom, remoteID);

		// Only the first detail row's type is checked; a conversation whose first row is a phone
		// record is treated as phone even when the caller passed false.
		if (!isPhone && msgCursor != null && msgCursor.getCount() > 0) {
			msgCursor.moveToFirst();
			int type = msgCursor.getInt(msgCursor.getColumnIndex("type"));
			Log.v(TAG, "type = " + type);
			if (type == DatabaseHelper.MSGDETAIL_TYPE_PHONE) {
				isPhone = true;
			}
		}
		
		msgDetail(remoteID, remoteName, inflater, activity, isPhone);

		// The title is set only when the chat page belongs to this activity, not when another
		// activity supplied the inflater.
		if (myActivity == messagesActivity) {
			((Luncher)Luncher.luncherActivity).setMsgContentText(remoteName);
		}
	}

	// Show message detail/content when select one record
	public void msgDetail(	final String   rid, 
							final String   rName,
							LayoutInflater inflater, 
							Activity       activity,
							final boolean  isPhone) {
		// Inflates a fresh chat page each call, wires every control to the rid, rName and isPhone
		// given, then installs it as myActivity's content view. The final parameters are captured
		// by the send listeners, so each page keeps sending to the conversation it was built for.
		Log.v(TAG, "Messages: msgDetail()");
		
		// inflater != null, 多人群发点击send跳转，inflater == null，手动点击item
		if (inflater != null) {
			layoutInflater = inflater;
			myActivity = activity;
		} else {
			layoutInflater = flater;
			myActivity = messagesActivity;
			((Luncher)Luncher.luncherActivity).Change_Messages_title(1);
		}

		// Puts the detail cursor on its first row for readers such as messageCall that use the
		// current row.
		if (msgCursor != null) {
			msgCursor.moveToFirst();
		}

		content_view = layoutInflater.inflate(R.layout.messages_content, null);

		resizeLayout = (ResizeLayout) content_view
				.findViewById(R.id.msg_content_layout);
		Msgdetail_List = (ListView) content_view
				.findViewById(R.id.detailmessage);
		msgSend = (Button) content_view.findViewById(R.id.SendButton);
		msgAdd = (ImageView) content_view.findViewById(R.id.Image_Add);
		// 对于collab用户,禁用多媒体消息
		if (isPhone) {
			// Phone conversations get no media button, so the strip with voice, video, picture and
			// location cannot be opened.
			msgAdd.setVisibility(View.GONE);
		}

		msgAddBar = (LinearLayout) content_view.findViewById(R.id.msgAddBar);

		LinearLayout linearVoice = (LinearLayout) content_view
				.findViewById(R.id.msgVoice);
		LinearLayout linearVideo = (LinearLayout) content_view
				.findViewById(R.id.msgVideo);
		LinearLayout linearPicture = (LinearLayout) content_view
				.findViewById(R.id.msgPicture);
		LinearLayout linearLocation = (LinearLayout) content_view
				.findViewById(R.id.msgLocation);

		// emojis
		ImageView emoji_0_0 = (ImageView) content_view
				.findViewById(R.id.emoji_0_0);
		ImageView emoji_0_1 = (ImageView) content_view
				.findViewById(R.id.emoji_0_1);
		ImageView emoji_0_2 = (ImageView) content_view
				.findViewById(R.id.emoji_0_2);
		ImageView emoji_0_3 = (ImageView) content_view
				.findViewById(R.id.emoji_0_3);
		ImageView emoji_0_4 = (ImageView) content_view
				.findViewById(R.id.emoji_0_4);
		ImageView emoji_0_5 = (ImageView) content_view
				.findViewById(R.id.emoji_0_5);
		ImageView emoji_0_6 = (ImageView) content_view
				.findViewById(R.id.emoji_0_6);
		ImageView emoji_0_7 = (ImageView) content_view
				.findViewById(R.id.emoji_0_7);
		ImageView emoji_0_8 = (ImageView) content_view
				.findViewById(R.id.emoji_0_8);
		ImageView emoji_0_9 = (ImageView) content_view
				.findViewById(R.id.emoji_0_9);
		ImageView emoji_0_10 = (ImageView) content_view
				.findViewById(R.id.emoji_0_10);
		ImageView emoji_0_11 = (ImageView) content_view
				.findViewById(R.id.emoji_0_11);
		ImageView emoji_0_12 = (ImageView) content_view
				.findViewById(R.id.emoji_0_12);
		ImageView emoji_0_13 = (ImageView) content_view
				.findViewById(R.id.emoji_0_13);

		// Each emoji view gets its own listener instance; the listener picks the smiley text from
		// the clicked view's id.
		emoji_0_0.setOnClickListener(new EmojiListener());
		emoji_0_1.setOnClickListener(new EmojiListener());
		emoji_0_2.setOnClickListener(new EmojiListener());
		emoji_0_3.setOnClickListener(new EmojiListener());
		emoji_0_4.setOnClickListener(new EmojiListener());
		emoji_0_5.setOnClickListener(new EmojiListener());
		emoji_0_6.setOnClickListener(new EmojiListener());
		emoji_0_7.setOnClickListener(new EmojiListener());
		emoji_0_8.setOnClickListener(new EmojiListener());
		emoji_0_9.setOnClickListener(new EmojiListener());
		emoji_0_10.setOnClickListener(new EmojiListener());
		emoji_0_11.setOnClickListener(new EmojiListener());
		emoji_0_12.setOnClickListener(new EmojiListener());
		emoji_0_13.setOnClickListener(new EmojiListener());

		ImageView emoji_1_0 = (ImageView) content_view
				.findViewById(R.id.emoji_1_0);
		ImageView emoji_1_1 = (ImageView) content_view
				.findViewById(R.id.emoji_1_1);
		ImageView emoji_1_2 = (ImageView) content_view
				.findViewById(R.id.emoji_1_2);
		ImageView emoji_1_3 = (ImageView) content_view
				.findViewById(R.id.emoji_1_3);
		ImageView emoji_1_4 = (ImageView) content_view
				.findViewById(R.id.emoji_1_4);
		ImageView emoji_1_5 = (ImageView) content_view
				.findViewById(R.id.emoji_1_5);
		ImageView emoji_1_6 = (ImageView) content_view
				.findViewById(R.id.emoji_1_6);
		ImageView emoji_1_7 = (ImageView) content_view
				.findViewById(R.id.emoji_1_7);
		ImageView emoji_1_8 = (ImageView) content_view
				.findViewById(R.id.emoji_1_8);
		ImageView emoji_1_9 = (ImageView) content_view
				.findViewById(R.id.emoji_1_9);
		ImageView emoji_1_10 = (ImageView) content_view
				.findViewById(R.id.emoji_1_10);
		ImageView emoji_1_11 = (ImageView) content_view
				.findViewById(R.id.emoji_1_11);
		ImageView emoji_1_12 = (ImageView) content_view
				.findViewById(R.id.emoji_1_12);
		ImageView emoji_1_13 = (ImageView) content_view
				.findViewById(R.id.emoji_1_13);

		emoji_1_0.setOnClickListener(new EmojiListener());
		emoji_1_1.setOnClickListener(new EmojiListener());
		emoji_1_2.setOnClickListener(new EmojiListener());
		emoji_1_3.setOnClickListener(new EmojiListener());
		emoji_1_4.setOnClickListener(new EmojiListener());
		emoji_1_5.setOnClickListener(new EmojiListener());
		emoji_1_6.setOnClickListener(new EmojiListener());
		emoji_1_7.setOnClickListener(new EmojiListener());
		emoji_1_8.setOnClickListener(new EmojiListener());
		emoji_1_9.setOnClickListener(new EmojiListener());
		emoji_1_10.setOnClickListener(new EmojiListener());
		emoji_1_11.setOnClickListener(new EmojiListener());
		emoji_1_12.setOnClickListener(new EmojiListener());
		emoji_1_13.setOnClickListener(new EmojiListener());

		ImageView emoji_2_0 = (ImageView) content_view
				.findViewById(R.id.emoji_2_0);
		ImageView emoji_2_1 = (ImageView) content_view
				.findViewById(R.id.emoji_2_1);
		ImageView emoji_2_2 = (ImageView) content_view
				.findViewById(R.id.emoji_2_2);
		ImageView emoji_2_3 = (ImageView) content_view
				.findViewById(R.id.emoji_2_3);
		ImageView emoji_2_4 = (ImageView) content_view
				.findViewById(R.id.emoji_2_4);
		ImageView emoji_2_5 = (ImageView) content_view
				.findViewById(R.id.emoji_2_5);
		ImageView emoji_2_6 = (ImageView) content_view
				.findViewById(R.id.emoji_2_6);
		ImageView emoji_2_7 = (ImageView) content_view
				.findViewById(R.id.emoji_2_7);
		ImageView emoji_2_8 = (ImageView) content_view
				.findViewById(R.id.emoji_2_8);
		ImageView emoji_2_9 = (ImageView) content_view
				.findViewById(R.id.emoji_2_9);
		ImageView emoji_2_10 = (ImageView) content_view
				.findViewById(R.id.emoji_2_10);
		ImageView emoji_2_11 = (ImageView) content_view
				.findViewById(R.id.emoji_2_11);
		ImageView emoji_2_12 = (ImageView) content_view
				.findViewById(R.id.emoji_2_12);
		ImageView emoji_2_13 = (ImageView) content_view
				.findViewById(R.id.emoji_2_13);

		emoji_2_0.setOnClickListener(new EmojiListener());
		emoji_2_1.setOnClickListener(new EmojiListener());
		emoji_2_2.setOnClickListener(new EmojiListener());
		emoji_2_3.setOnClickListener(new EmojiListener());
		emoji_2_4.setOnClickListener(new EmojiListener());
		emoji_2_5.setOnClickListener(new EmojiListener());
		emoji_2_6.setOnClickListener(new EmojiListener());
		emoji_2_7.setOnClickListener(new EmojiListener());
		emoji_2_8.setOnClickListener(new EmojiListener());
		emoji_2_9.setOnClickListener(new EmojiListener());
		emoji_2_10.setOnClickListener(new EmojiListener());
		emoji_2_11.setOnClickListener(new EmojiListener());
		emoji_2_12.setOnClickListener(new EmojiListener());
		emoji_2_13.setOnClickListener(new EmojiListener());

		// set a resize listener that notify when layout has resized
		resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
					// Messages.baseHeight is the baseline layout height and is captured once on the
					// first layout (oldh == 0). Growing past it brings the tab bar back. Shrinking
					// hides the tab bar and any open add bar.
					public void OnResize(int w, int h, int oldw, int oldh) {
						// when begin load activity, we can get the default
						// height
						if (oldh == 0 && Messages.baseHeight == 0) {
							Messages.baseHeight = h;
						}

						if (h > oldh && (h > Messages.baseHeight)) {
							if (msgAddBar != null
									&& msgAddBar.getVisibility() == View.VISIBLE) {
								// Do Nothing
							} else {
								Message msg = new Message();
								msg.what = MSG_RESIZE_VISIBLE;
								inputHandler.sendMessage(msg);
							}
						}

						if (h < oldh) {
							// The first shrink after a picker result is swallowed here; the flag
							// is set once per result, so a later shrink is handled normally.
							if (showAddBar) {
								showAddBar = false;
							} else {
								if (h < Messages.baseHeight
										&& Luncher.radioGroup.getVisibility() == View.VISIBLE) {
									Message msg = new Message();
									msg.what = MSG_RESIZE_GONE;
									inputHandler.sendMessage(msg);
								}

								// Shrinking from exactly the recorded full height hides the tab
								// bar even if the earlier check saw it hidden; with baseHeight
								// 800, a move from 800 to 450 always posts MSG_RESIZE_GONE.
								if (oldh == Messages.baseHeight) {
									Message msg = new Message();
									msg.what = MSG_RESIZE_GONE;
									inputHandler.sendMessage(msg);
								}

								if (msgAddBar != null
										&& msgAddBar.getVisibility() == View.VISIBLE) {
									Message msg = new Message();
									msg.what = MSG_RESIZE_ADDBAR_GONE;
									inputHandler.sendMessage(msg);
								}

								// Another hide request while the bar is already hidden and the
								// height is not the full height; repeating GONE does nothing
								// visible.
								if (Luncher.radioGroup.getVisibility() != View.VISIBLE && h != Messages.baseHeight) {
									Message msg = new Message();
									msg.what = MSG_RESIZE_GONE;
									inputHandler.sendMessage(msg);
								}
							}
						}
					}
				});

		// show the tab bar again when the layout is redone without a change
		// while both the add bar and the tab bar are hidden
		resizeLayout.setOnLayoutListener(new ResizeLayout.OnLayoutListener() {
					public void onLayout(boolean changed, int left, int top, int right, int bottom){
						if (!changed
								&& msgAddBar != null
								&& View.GONE == msgAddBar.getVisibility()
								&& Luncher.radioGroup.getVisibility() == View.GONE
								&& bottom > Messages.baseHeight) {
							Message msg = new Message();
							msg.what = MSG_RESIZE_VISIBLE;
							inputHandler.sendMessage(msg);
						}
					}
				});

		// TextWatcher
		msgText = (EditText) content_view.findViewById(R.id.InputText);
		msgText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				// count is the number of characters just inserted, so deletions (count 0) skip
				// both checks and a box that is over the limit is not trimmed again when
				// characters are removed.
				if (s != null && !"".equals(s) && count != 0) {
					Log.v("TAG", "onTextChanged count = "
							+ String.valueOf(count));

					String msgStr = msgText.getText().toString();
					Log.v("TAG", "onTextChanged length = "
							+ String.valueOf(msgStr.length()));
					Log.v(TAG, "s = " + s);
					Log.v(TAG, "lastchar = " + s.charAt(count - 1));

					// The toast shows at once, while the trim happens later through the handler.
					// The box is then disabled; every send path calls setEnabled(true) afterwards.
					if (msgStr.length() > MAX_TEXT_SIZE) {
						Toast.makeText(Messages.this.getBaseContext(),
								"Text exceeds max limit!", Toast.LENGTH_LONG)
								.show();

						Message msg = new Message();
						msg.what = MSG_MAX_TEXT;
						msg.obj = msgStr;
						inputHandler.sendMessage(msg);

						msgText.setEnabled(false);

					} else if (s.charAt(s.length() - 1) == '&' && msgStr.length() < MAX_TEXT_SIZE) {
						// The handler sets the text again with a space after the '&'. The next
						// onTextChanged then sees a trailing space, so this does not repeat. At
						// the limit the space would start the trim again, so none is added.
						Message msg = new Message();
						msg.what = MSG_SPECIAL_CHAR;
						msg.obj = msgStr;
						inputHandler.sendMessage(msg);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				Log.v("beforeTextChanged", String.valueOf(count));
			}

			public void afterTextChanged(Editable s) {
			}
		});

		msgText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME send action sends; the listener returns false so the keyboard still
				// handles the action itself.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					replyMessage(rid, rName, myActivity, isPhone);
					msgText.setEnabled(true);
				}

				return false;
			}
		});

		// Tapping the input box closes the media strip and hides the tab bar, leaving room for the
		// keyboard.
		msgText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						msgAdd.setBackgroundResource(R.drawable.be415);
						msgAddBar.setVisibility(View.GONE);
						Luncher.radioGroup.setVisibility(View.GONE);
					}
				});

		// visibleTab shows the tab bar and the next line hides it again, so a tap on the strip
		// ends with the strip closed and the tab bar hidden.
		msgAddBar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						visibleTab();
						
						Luncher.radioGroup.setVisibility(View.GONE);
					}
				});

		msgSend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						replyMessage(rid, rName, myActivity, isPhone);
						msgText.setEnabled(true);
					}
				});

		msgAdd.setBackgroundResource(R.drawable.be415);
		// Toggles between the media strip and the keyboard: opening the strip hides the keyboard
		// and tab bar and shows the keyboard icon; closing it brings the keyboard back and
		// restores the add icon.
		msgAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (msgAddBar != null) {
							if (msgAddBar.getVisibility() != View.VISIBLE) {
								Luncher.hideSoftInputFromWindow(v);

								msgAddBar.setAnimation(AnimationUtils
										.loadAnimation(myActivity,
												R.anim.slide_up));
								msgAddBar.setVisibility(View.VISIBLE);
								Luncher.radioGroup.setVisibility(View.GONE);
								
								msgAdd.setBackgroundResource(R.drawable.keyboard);

							} else {
								Luncher.showSoftInput(v);
								msgAdd.setBackgroundResource(R.drawable.be415);
								msgAddBar.setVisibility(View.GONE);
							}
						}
					}
					});

		// video select Listener
		if (linearVideo != null) {
			linearVideo.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!menu_display) {
								showVideoMenu(v);
							} else {
								closeMenuWindow();
							}
						}
					});
		}

		// picture select Listener
		if (linearPicture != null) {
			linearPicture.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!menu_display) {
								showImageMenu(v);
							} else {
								closeMenuWindow();
							}
						}
					});
		}

		// location select Listener
		if (linearLocation != null) {
			linearLocation.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// A class lookup probes for the maps library; when it is absent a
								// toast is shown and the map screen is never started.
								Class.forName("com.google.android.maps.MapActivity");
							} catch (Exception e) {
								Toast.makeText(
										Messages.this,
										Messages.this
												.getString(R.string.google_map_cannot_use),
										Toast.LENGTH_SHORT).show();
								return;
							}

							Intent location = new Intent(Messages.this,
									GoogleMapView.class);
							startActivityForResult(location, REQUEST_LOCATION);
							Luncher.onOtherPage = true;
						}
					});
		}

		// voice select Listener
		if (linearVoice != null) {
			linearVoice.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent voice = new Intent(Messages.this,
									VoiceActivity.class);
							startActivityForResult(voice, REQUEST_VOICE);
							Luncher.onOtherPage = true;
						}
					});
		}

		// The list view slides out while the chat page slides in at the end of this method.
		if (message_view != null) {
			message_view.startAnimation(AnimationUtils.loadAnimation(
					myActivity, R.anim.slide_right));
		}

		int[] to = new int[] {};
		// Reset before the adapter is created, and again in replyMessage after each send; its
		// meaning lives in MessagesDetailAdapter.
		MessagesDetailAdapter.lastDirection = -1;
		msgDetailAdapter = new MessagesDetailAdapter(myActivity,
				R.layout.message_chatting, msgCursor, detailFrom, to, 0);

		Msgdetail_List.setAdapter(msgDetailAdapter);
		// Content goes to myActivity, which may be another activity when a caller passed its own
		// inflater.
		myActivity.setContentView(content_view);

		// 点击内容页，隐藏键盘
		content_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Luncher)Luncher.luncherActivity).hideSoftInput(msgText);
			}
		});

		content_view.startAnimation(AnimationUtils.loadAnimation(myActivity,
				R.anim.slide_left));
		// Marks the chat page as showing; onKeyDown uses this to send back presses to
		// MessagesResume.
		Luncher.messages_current_page = 1;
	}

	public void replyMessage(	String rid, 
								String rName,
								Activity activity, 
								boolean isPhone) {
		// Does nothing when no chat page was inflated. The body is read and the box cleared first,
		// then the type is found from its tags. A media body stores its file name as one row and
		// then, on a second pass of the loop, the remaining text as a text row; text, location and
		// phone bodies store a single row. After each successful store the summary and detail
		// cursors are refreshed.
		Log.v(TAG, "Messages: replyMessage()");
		if (content_view != null) {
			String msgBody = msgText.getText().toString();
			msgText.setText("");

			// Stored in seconds, which matches the 'unixepoch' conversion in the projections.
			long ts = System.currentTimeMillis() / 1000;

			int total = 0;
			int type;
			// The running count from the summary row; each stored row gets messageid total + 1 and
			// bumps it, so with total 4 a picture send writes ids 5 and 6.
			if (sumCursor != null && sumCursor.getCount() >= 1) {
				sumCursor.moveToFirst();
				total = sumCursor.getInt(6);
			}

			// 5: phone, otherwise detected from the tags in the body
			if (isPhone) {
				type = DatabaseHelper.MSGDETAIL_TYPE_PHONE;
			} else {
				type = messageCheck(msgBody);
			}

			// Any non-text type notifies Luncher.cbHandler with the open conversation id, parsed
			// as in showMsgDetail with -3 for a non-number.
			if (type != DatabaseHelper.MSGDETAIL_TYPE_TXT) {
				
				int curid =-1;
		        try{
					curid = Integer.parseInt(remoteID);
				}
				catch(Exception e){
					Log.e(TAG,"remote id exception! remote id is"+remoteID);
					curid = -3;
				}
		        
		        Message msgredraw= new Message();
		        Bundle dataredr = new Bundle();
		        dataredr.putInt("type",0);
		        Log.v(TAG,"进入message detail界面通知重绘制icon,curid="+remoteID);
		        dataredr.putInt("Curid",curid);
		        msgredraw.setData(dataredr);
				Luncher.cbHandler.sendMessage(msgredraw);
			}

			// a media file waits for its upload; other records have no file
			int filestatus = DatabaseHelper.MSGDETAIL_FILE_STATUS_NULL;
			String fileName = null;

			switch (type) {
				case DatabaseHelper.MSGDETAIL_TYPE_TXT:
					// Nothing need to do
					break;

				case DatabaseHelper.MSGDETAIL_TYPE_AUDIO:
					// audio
					filestatus = DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_READY;
					// Takes the text between the first open and close tags; for
					// "hi<audio>%5%rec.aac</audio>" the file name is "%5%rec.aac" and the split
					// below leaves "hi" as the text body.
					fileName = msgBody.substring(msgBody.indexOf("<audio>")
							+ "<audio>".length(), msgBody.indexOf("</audio>"));

					// Splitting on the whole tagged span and joining the pieces removes that span
					// while keeping text on both sides; "a<img>x.jpg</img>b" leaves "ab".
					String[] msg = msgBody.split("<audio>" + fileName + "</audio>");
					msgBody = "";
					for (int i = 0; i < msg.length; i++) {
						msgBody += msg[i];
					}

					break;

				case DatabaseHelper.MSGDETAIL_TYPE_VIDEO:
					// video
					filestatus = DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_READY;
					fileName = msgBody.substring(msgBody.indexOf("<video>")
							+ "<video>".length(), msgBody.indexOf("</video>"));

					String[] msg1 = msgBody.split("<video>" + fileName + "</video>");
					msgBody = "";
					for (int i = 0; i < msg1.length; i++) {
						msgBody += msg1[i];
					}

					break;

				case DatabaseHelper.MSGDETAIL_TYPE_IMAGE:
					// image
					filestatus = DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_READY;
					fileName = msgBody.substring(msgBody.indexOf("<img>") + "<img>".length(),
							msgBody.indexOf("</img>"));

					String[] msg2 = msgBody.split("<img>" + fileName + "</img>");
					msgBody = "";
					for (int i = 0; i < msg2.length; i++) {
						msgBody += msg2[i];
					}

					break;

				case DatabaseHelper.MSGDETAIL_TYPE_LOCATION:
					// location
					filestatus = DatabaseHelper.MSGDETAIL_FILE_STATUS_NULL;
					// Keeps only what lies between the first '>' and the first "</";
					// "<location>12,34</location>" is stored as "12,34".
					msgBody = msgBody.substring(msgBody.indexOf(">") + 1, msgBody.indexOf("</"));

					break;

				case DatabaseHelper.MSGDETAIL_TYPE_PHONE:
					// phone
					filestatus = DatabaseHelper.MSGDETAIL_FILE_STATUS_NULL;

					break;

				// A type with no case returns before anything is stored.
				default:
					return;
			}

			// Loops until a text-like row is stored: text, location and phone end after one pass,
			// while media types store the file name first, switch to text at the end of the pass,
			// and store the leftover text next, even when it is empty.
			boolean textStored = false;
			while (!textStored) {
				ContentValues values = new ContentValues();
				values.put("localid", Luncher.myLocalID);
				values.put("localname",
						Luncher.myLocalName == null ? "Me" : Luncher.myLocalName);
				values.put("remoteid", rid);

				// 真实姓名
				values.put("remotename", rName);

				// TXT消息BODY 或 文件名
				// only txt will save body in to message, others should
				// save file path relation with filename.
				if (type == DatabaseHelper.MSGDETAIL_TYPE_TXT
						|| type == DatabaseHelper.MSGDETAIL_TYPE_LOCATION
						|| type == DatabaseHelper.MSGDETAIL_TYPE_PHONE) {
					values.put("message", msgBody);
					textStored = true;
				} else {
					values.put("message", fileName);
				}

				// 发送/接收的时间
				values.put("timestamp", Long.toString(ts));

				// 标志消息的发送与接收
				values.put("incoming", Integer.toString(DatabaseHelper.MSGDETAIL_INCOMING_NO));

				// 标识置父消息
				values.put("isfirst", Integer.toString(1));

				// 消息ID
				values.put("messageid", Integer.toString(total + 1));

				// 是否当前本地用户接收到的消息
				values.put("isreceived", Integer.toString(DatabaseHelper.MSGDETAIL_ISRECV_NO));

				// 消息记录类型
				values.put("type", Integer.toString(type));

				// 文件的状态（是否需要从服务器端下载）
				values.put("filestatus", Integer.toString(filestatus));

				// rc above zero counts as stored; a failed store skips the refresh but still
				// counts towards total and still ends the loop on a text pass.
				long rc = Luncher.sendOneMsg(values);
				Log.v(TAG, "Messages: replyMessage(), rc = " + rc);
				
				total++;

				// A summary cursor that was empty or missing is fetched again, because the first
				// reply can create the summary row.
				if (rc > 0) {
					if (sumCursor != null && sumCursor.getCount() != 0) {
						sumCursor.requery();
					} else {
						if (sumCursor != null && sumCursor.getCount() == 0) {
							sumCursor.close();
						}
						
						sumCursor = dbM.getMessage(
								msgFrom, rid);
					}
					if (sumCursor.getCount() > 0) {
						sumCursor.moveToFirst();
					}

					// Only refreshed when a chat page exists; an empty detail cursor is replaced
					// with a new one and a new adapter, as the first message in a conversation
					// needs.
					if (msgDetailAdapter != null){
						if (msgCursor != null && msgCursor.getCount() >= 1) {
							msgCursor.requery();

							Msgdetail_List.setAdapter(msgDetailAdapter);
						} else {
							if (msgCursor != null && msgCursor.getCount() == 0) {
								msgCursor.close();
								msgCursor = null;
							}

							int[] to = new int[] {};
							msgCursor = dbM.getMessageDetail(detailFrom, rid);
							msgDetailAdapter = new MessagesDetailAdapter(activity,
									R.layout.message_chatting, msgCursor, detailFrom, to, 0);

							Msgdetail_List.setAdapter(msgDetailAdapter);
						}

						MessagesDetailAdapter.lastDirection = -1;
					}
				}

				// the remaining text is sent as a plain text message
				type = DatabaseHelper.MSGDETAIL_TYPE_TXT;
			}
		}
	}

	public void searchMessage(String preText) {
		// Appends '%', the any-suffix wildcard of a SQL LIKE pattern, so "ab" becomes "ab%".
		String pattern = preText + '%';

		message_view = flater.inflate(R.layout.messages, null);
		setContentView(message_view);

		searchList = (ListView) findViewById(R.id.message_list);

		String[] from = new String[] { "_id",
				"remotename", "message",
				"datetime(timestamp, 'unixepoch', 'localtime')", "status" };
		int[] to = new int[] {};

		// The previous search cursor is closed before being replaced; a fresh adapter is then
		// built each time.
		if (searchCursor != null) {
			searchCursor.close();
		}
		searchCursor = dbM.getSearchMsg(from, pattern);
		if (searchCursor == null) {
			Log.v(TAG, "Messages: searchMessage(), searchCursor is null");
		}

		searchAdapter = new MessagesAdapter(this, R.layout.message_row,
				searchCursor, from, to);
		searchList.setAdapter(searchAdapter);

		// Switching to the search page means deleteMessage, which has no search case, does nothing
		// here.
		messageCurrentPage = MESSAGE_PAGE_SEARCH;
	}

	public static void recoverMessage(int mid) {
		int rc;
		// Restores an item from the trash by setting its status to the same read value
		// showMsgDetail writes; the trash list refreshes only if it was ever built.
		ContentValues vals = new ContentValues();
		vals.put("status", Integer.toString(DatabaseHelper.MESSAGE_STATUS_OLD));
		rc = dbM.updateMessage(mid, vals);
		if (rc >= 1) {
			if (trashAdapter != null) {
				trashCursor.requery();
				trashList.setAdapter(trashAdapter);
			}
		}
	}

	// register the result activity's requestCode
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		// Turns each picker or recorder result into tagged text in the input box and sends it with
		// replyMessage. Images and videos first go through getFile, which places the file in the
		// EasyTalk directory and returns its path; voice, location and camera video with a "video"
		// extra are sent straight from the returned extras.
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared on every result, matching the true set when each request was launched.
		Luncher.onOtherPage = false;
		Log.v(TAG, "requestCode = " + requestCode);
		Log.v(TAG, "resultCode = " + resultCode);
		Log.v(TAG, "data = " + data);

		// Most results set showAddBar so the layout change when this activity comes back does not
		// hide the tab bar.
		if (requestCode != REQUEST_VOICE && requestCode != REQUEST_LOCATION) {
			showAddBar = true;
		}

		Uri originalUri = null;

		// camera拍照或摄像，data为null
		if (requestCode != REQUEST_CAMERA_IMAGE
				&& requestCode != REQUEST_LOCATION
				&& requestCode != REQUEST_VOICE) {
			// Gallery and video results need a data URI; without one there is nothing to send.
			if (data == null) {
				return;
			}

			// 获取data中的uri
			originalUri = data.getData();
		}

		// A URI whose directory is EasyTalk under external storage (case ignored) is read as a
		// plain file path; any other URI is resolved through MediaStore.
		// "<storage>/EasyTalk/temp.jpg" has directory "<storage>/EasyTalk", so viaMediaStore
		// becomes false.
		boolean viaMediaStore = true;
		// 判断camera拍照或摄像，录音是否写入到EasyTalk目录
		if (originalUri != null
				&& originalUri.getPath().substring(
						0,
						originalUri.getPath().lastIndexOf(
								java.io.File.separator)).equalsIgnoreCase(
						Environment.getExternalStorageDirectory()
								+ java.io.File.separator + "EasyTalk")) {
			viaMediaStore = false;
		}
		Log.v(TAG, "viaMediaStore = " + viaMediaStore);

		String fpath = null;
		String fileName;

		switch (requestCode) {
			case REQUEST_IMAGE:
				if (originalUri != null) {
					fpath = getFile(viaMediaStore, 1,
							originalUri);
				} else {
					return;
				}
				break;

			case REQUEST_CAMERA_IMAGE:
				if (resultCode != Activity.RESULT_CANCELED) {
					Log.v(TAG, "imageUri = " + imageUri);

					// The camera may return no data; the output URI set in showImageMenu is used
					// instead and read as a plain path.
					if (originalUri == null) {
						originalUri = imageUri;
						imageUri = null;
						viaMediaStore = false;
					}
					fpath = getFile(viaMediaStore, 1,
							originalUri);
				} else {
					return;
				}
				break;

			case REQUEST_VIDEO:
				if (originalUri != null) {
					fpath = getFile(viaMediaStore, 2,
							originalUri);
				} else {
					return;
				}
				break;

			case REQUEST_CAMERA_VIDEO:
				if (originalUri != null) {
					// When the recorder reports its file in a "video" extra, only the file name is
					// tagged and sent here, and fpath stays null so the block at the end does
					// nothing more.
					CharSequence video = data.getCharSequenceExtra("video");
					if (video == null) {
						fpath = getFile(viaMediaStore, 2,
								originalUri);
					} else {
						String fileName1 = ((String) video).substring(((String) video)
								.lastIndexOf(java.io.File.separator) + 1);
						CharSequence video1 = "<video>" + fileName1 + "</video>";
						msgText.append(video1);
						replyMessage(remoteID, remoteName, myActivity, false);
						msgText.setEnabled(true);
					}
				} else {
					return;
				}
				break;

			case REQUEST_LOCATION:
				if (resultCode == RESULT_OK) {
					CharSequence cs = data.getCharSequenceExtra("location");
					// The returned text is wrapped in location tags so messageCheck in
					// replyMessage classifies it as a location.
					cs = "<location>" + cs + "</location>";

					msgText.setText(cs);
					replyMessage(remoteID, remoteName, myActivity, false);
					msgText.setEnabled(true);
				}
				break;

			case REQUEST_VOICE:
				if (resultCode == RESULT_OK) {
					CharSequence cs = data.getCharSequenceExtra("voice");
					CharSequence time = data.getCharSequenceExtra("time");
					if (cs != null) {
						// The file name gets the recording time in percent signs in front of it:
						// time "5" and ".../rec.aac" give "%5%rec.aac".
						fileName = "%" + time + "%"
								+ ((String) cs).substring(((String) cs)
								.lastIndexOf(java.io.File.separator) + 1);
						cs = "<audio>" + fileName + "</audio>";
						msgText.append(cs);
						replyMessage(remoteID, remoteName, myActivity, false);
						msgText.setEnabled(true);
					} else {
						return;
					}
				}
				break;

			default:
				break;
		}

		// fpath is null when getFile failed, when the file was over the size limit, or when the
		// case above sent the message itself.
		if (fpath != null) {
			String strSpan = null;
			fileName = fpath.substring(fpath.lastIndexOf(java.io.File.separator) + 1);
			Log.v(TAG, "fileName = " + fileName);

			switch (requestCode) {
				case REQUEST_IMAGE:
				case REQUEST_CAMERA_IMAGE:
					strSpan = "<img>" + fileName + "</img>";
					break;

				case REQUEST_VIDEO:
				case REQUEST_CAMERA_VIDEO:
					strSpan = "<video>" + fileName + "</video>";
					break;
				default:
					break;
			}

			if (strSpan != null) {
				// With no chat page yet, a content view is inflated only to get an input box,
				// which also makes content_view non-null so replyMessage will send.
				if (msgText == null) {
					content_view = flater.inflate(R.layout.messages_content,
							null);
					msgText = (EditText) content_view
							.findViewById(R.id.InputText);
				}

				msgText.append(strSpan);
				Log.v(TAG,"remoteID = "+remoteID);
				replyMessage(remoteID, remoteName, myActivity, false);

				msgText.setEnabled(true);
			}
		}
	}

	private void showVideoMenu(View view) {
		// menu_display is set once the popup shows and cleared by each of its buttons, so the link
		// in the media strip alternates between opening and closing the menu.
		View layout = flater.inflate(R.layout.message_video_menu, null);
		VideoMenuWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		VideoMenuWindow.setAnimationStyle(R.style.PopupAnimation);
		VideoMenuWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER,
				0, 0);

		Button VideoChooseExist = (Button) layout
				.findViewById(R.id.video_choose_exist);
		Button VideoRecord = (Button) layout.findViewById(R.id.video_record);
		Button VideoCancel = (Button) layout.findViewById(R.id.video_cancel);

		VideoChooseExist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent getVideo = new Intent(Intent.ACTION_GET_CONTENT);
				getVideo.addCategory(Intent.CATEGORY_OPENABLE);
				getVideo.setType("video/*");
				startActivityForResult(getVideo, REQUEST_VIDEO);
				VideoMenuWindow.dismiss();
				menu_display = false;
				Luncher.onOtherPage = true;
			}
		});

		VideoRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent getVideoByCamera = new Intent(
						"android.media.action.VIDEO_CAPTURE");
				// The recorder is asked for at most 60 seconds and 5 × 1024 × 1024 = 5242880
				// bytes, the same limit getFile and fileCopy apply.
				getVideoByCamera.putExtra(
						android.provider.MediaStore.EXTRA_DURATION_LIMIT, 60); // Video
																				// recording
																				// time：60s
				getVideoByCamera.putExtra(
						android.provider.MediaStore.EXTRA_SIZE_LIMIT,
						5 * 1024 * 1024); // record size：5M
				startActivityForResult(getVideoByCamera, REQUEST_CAMERA_VIDEO);
				VideoMenuWindow.dismiss();
				menu_display = false;
				Luncher.onOtherPage = true;
			}
		});

		VideoCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				VideoMenuWindow.dismiss();
				menu_display = false;
			}
		});

		menu_display = true;
	}

	private void showImageMenu(View view) {
		// Same flow as showVideoMenu; the camera choice also prepares the output file URI before
		// launching.
		View layout = flater.inflate(R.layout.message_picture_menu, null);
		PictureMenuWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		PictureMenuWindow.setAnimationStyle(R.style.PopupAnimation);
		PictureMenuWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER,
				0, 0);

		Button ImageChooseExist = (Button) layout
				.findViewById(R.id.picture_choose_exist);
		Button ImageTake = (Button) layout.findViewById(R.id.picture_take);
		Button ImageCancel = (Button) layout.findViewById(R.id.picture_cancel);

		ImageChooseExist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.addCategory(Intent.CATEGORY_OPENABLE);
				getImage.setType("image/*");
				startActivityForResult(getImage, REQUEST_IMAGE);
				PictureMenuWindow.dismiss();
				menu_display = false;

				Luncher.onOtherPage = true;
			}
		});

		ImageTake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");

				// setOutFileUri returns null when external storage is not mounted, in which case
				// no output location is passed to the camera.
				imageUri = setOutFileUri(1); // 设置照片保存的URI
				getImageByCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);

				startActivityForResult(getImageByCamera, REQUEST_CAMERA_IMAGE);
				PictureMenuWindow.dismiss();
				menu_display = false;

				Luncher.onOtherPage = true;
			}
		});

		ImageCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				PictureMenuWindow.dismiss();
				menu_display = false;
			}
		});

		menu_display = true;
	}

	// close picture/video popupwindow
	private void closeMenuWindow() {
		// The popups are dismissed but the fields keep them; onStop is where they are nulled.
		if (PictureMenuWindow != null) {
			PictureMenuWindow.dismiss();
		}
		if (VideoMenuWindow != null) {
			VideoMenuWindow.dismiss();
		}
		menu_display = false;
	}

	// 设定File URI (1: jpg, 2: mp4, 3: no extension)
	private Uri setOutFileUri(int fileType) {
		// Every capture of a type uses the same name, EasyTalk/temp plus the extension, creating
		// the directory if needed; getFile later renames it to a timestamped name. Returns null
		// when storage is not mounted or the type is not 1, 2 or 3.
		Uri f = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String filePath = Environment.getExternalStorageDirectory()
					+ java.io.File.separator + "EasyTalk"
					+ java.io.File.separator + "temp";

			switch (fileType) {
				case 1:
					filePath += ".jpg";
					break;

				case 2:
					filePath += ".mp4";
					break;

				case 3:
					break;

				default:
					return f;
			}

			File out = new File(filePath);
			File outDir = out.getParentFile();
			if (!outDir.exists()) {
				outDir.mkdirs();
			}

			f = Uri.fromFile(out);
		}

		return f;
	}

	// 剪切并获取文件存放路径 (1: jpg, 2: mp4, 3: aac)
	private String getFile(boolean viaMediaStore, int fileType, Uri uri) {
		// Returns the path in the EasyTalk directory where the file will live, or null when
		// storage is not mounted, the type is unknown, the target cannot be created, or the source
		// is over 5242880 bytes. The target name is a 14-digit yyyyMMddHHmmss timestamp plus .jpg,
		// .mp4 or .aac.
		String s = null;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(messagesActivity, getString(R.string.SD_not_exist),
					3).show();

			return s;
		}

		String path = null;

		if (viaMediaStore) {
			// The DATA column of the MediaStore row holds the file's path; the first row is taken.
			String[] proj = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			System.out.println("getFile  cursor-->" + cursor);
			int actual_column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			    cursor.moveToFirst();
			    path = cursor.getString(actual_column_index);
		} else {
			path = uri.getPath();
		}

		// Names are second-resolution timestamps, so two files of one type placed in the same
		// second get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String filePath = Environment.getExternalStorageDirectory()
				+ java.io.File.separator + "EasyTalk";

		switch (fileType) {
			case 1:
				filePath += java.io.File.separator
						+ sdf.format(new Date()) + ".jpg";
				break;

			case 2:
				filePath += java.io.File.separator
						+ sdf.format(new Date()) + ".mp4";
				break;

			case 3:
				filePath += java.io.File.separator
						+ sdf.format(new Date()) + ".aac";
				break;

			default:
				return s;
		}

		// A capture written into EasyTalk (viaMediaStore false) is renamed (moved) to the timestamped
		// name. Any other source, a picked file in EasyTalk included, is copied in the background,
		// so the returned path may point at a file whose copy has not yet finished.
		File file = new File(path);
		long size = file.length();
		System.out.println("filePath = " + filePath);
		File out = new File(filePath);
		Log.v("Messages", "out.exists() = " + out.exists());

		if (!viaMediaStore && file.getParent().equalsIgnoreCase(
				Environment.getExternalStorageDirectory()
						+ java.io.File.separator + "EasyTalk")) {
			// the capture is already in the EasyTalk directory, just move it
			file.renameTo(out);
		} else {
			if (!out.exists()) {

				try {
					if (!out.getParentFile().exists()) {
						out.getParentFile().mkdir();
					}
					out.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();

					return s;
				}
			}

			// The copy runs on a background thread; this method returns without waiting for it.
			new FileCopyTask(file, out).execute();
		}

		s = out.getPath();

		// The size is taken from the source before the move or copy; a source larger than 5242880
		// bytes gives null, and onActivityResult then sends nothing.
		if (size > 5242880L) {
			s = null; // 当文件的大小超过5M后，不在发送
		}

		return s;
	}

	/**
	 * Background wrapper for fileCopy; the Boolean returned from doInBackground is not checked
	 * anywhere.
	 */
	public class FileCopyTask extends AsyncTask<Object, Object, Object> {
		File file;
		File out;

		public FileCopyTask(File src, File dest) {
			Log.v(TAG, "FileCopyTask()");

			file = src;
			out = dest;
		}

		@Override
		protected Object doInBackground(Object... params) {
			fileCopy(file, out);

			return true;
		}
	}

	// 文件复制
	private boolean fileCopy(File src, File dest) {
		// Copies src to dest in 100 KB chunks and returns true only when the whole copy finished.
		// Sources over 5242880 bytes are not copied; a dialog is shown instead. Null arguments or
		// an I/O error return false.
		boolean copied = false;
		FileInputStream in;
		FileOutputStream out;
		byte[] buffer;

		if (src == null || dest == null) {
			return copied;
		}

		Log.e(TAG, "File.length = " + src.length());
		if (src.length() > 5242880L) {
			// This can run on the copy task's background thread, so the dialog is posted to
			// myActivity's UI thread.
			myActivity.runOnUiThread(new Runnable() {
				public void run() {
					Consts.Methods.showDialog(myActivity, getText(R.string.Notification).toString(), getText(R.string.File_size_more_5MB).toString());
				}
			});
		} else {
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dest);

				buffer = new byte[1024 * 100];
				int ins;
				while ((ins = in.read(buffer)) != -1) {
					out.write(buffer, 0, ins);
				}

				in.close();
				out.flush();
				out.close();
				copied = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return copied;
	}

	// 3: image, 2: video, 1: audio, 4: location, 0: text, -1: no message
	private int messageCheck(String message) {
		// Tags are tested in a fixed order, and a type needs both its open and close tag; a body
		// holding both an img and an audio pair counts as an image.
		if (message == null) {
			return -1;
		}

		if (message.indexOf("<img>") != -1
				&& message.indexOf("</img>") != -1) {
			return DatabaseHelper.MSGDETAIL_TYPE_IMAGE;
		} else if (message.indexOf("<video>") != -1
				&& message.indexOf("</video>") != -1) {
			return DatabaseHelper.MSGDETAIL_TYPE_VIDEO;
		} else if (message.indexOf("<audio>") != -1
				&& message.indexOf("</audio>") != -1) {
			return DatabaseHelper.MSGDETAIL_TYPE_AUDIO;
		} else if (message.indexOf("<location>") != -1
				&& message.indexOf("</location>") != -1) {
			return DatabaseHelper.MSGDETAIL_TYPE_LOCATION;
		} else {
			return DatabaseHelper.MSGDETAIL_TYPE_TXT;
		}
	}

	/**
	 * Maps each emoji view id to a fixed smiley text, turns it into a CharSequence with
	 * Consts.Methods.addSmileySpans and appends it to the input box; ids without a case do
	 * nothing.
	 */
	private class EmojiListener implements View.OnClickListener {
		/**
		 * Holds the last appended sequence; it is reassigned on each click and read nowhere else.
		 */
		CharSequence cs;
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.emoji_0_0:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^@^)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_1:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(*^_^*)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_2:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^_^)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_3:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:-:)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_4:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(*~*)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_5:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^-/^)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_6:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(->@>-)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_7:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(>_>)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_8:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(-_-)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_9:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(@_@)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_10:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:-|)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_11:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^~~^)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_12:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:--)");
					msgText.append(cs);
					break;

				case R.id.emoji_0_13:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^*_*^)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_0:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^_~)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_1:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(-_-*)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_2:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:*_)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_3:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(**_*)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_4:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(.>@>.)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_5:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^_^@)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_6:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(->@-)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_7:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(zzZ)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_8:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(-^_-)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_9:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:@*)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_10:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:@)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_11:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:@~@)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_12:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(>~@)");
					msgText.append(cs);
					break;

				case R.id.emoji_1_13:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(*~@)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_0:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(>.@.*)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_1:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(*.@.>)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_2:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(~^_)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_3:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(*>@-*)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_4:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(~>@-~)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_5:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(>~@~*)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_6:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(:@**@)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_7:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^@@^)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_8:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(*@*@^)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_9:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(~@)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_10:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(~^~^~)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_11:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(@==@)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_12:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(@=*=@)");
					msgText.append(cs);
					break;

				case R.id.emoji_2_13:
					cs = Consts.Methods.addSmileySpans(Messages.this,
							"(^=*=^)");
					msgText.append(cs);
					break;

				default:
					break;
			}
		}
	}

	public void onClick(View v) {
		// Only the new-message button on the list page is routed here; other views have their own
		// listeners.
		switch(v.getId())
		{
	        case R.id.message_add:
	        	Log.v(TAG, "onClick() : messageNew()");
	        	messageNew();
	            break;

			default:
				break;
		}

	}
}
