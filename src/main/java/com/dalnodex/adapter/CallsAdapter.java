/*
 * Turns each row of a recent-calls cursor into a list item that shows the remote name with a call
 * count and a timestamp, and routes touches on that item to actions. getView builds the row and
 * attaches a gestureListener: a single tap places a call, a fling asks to clear that party's
 * history, and a long press opens CustomDialog with call, SMS, detail, favorite, delete and rename
 * entries. Rename chains into EditDialog. All actions go through the static references
 * Recents.recentsActivity, DialPadActivity.dialActivity and Luncher.tabHost, so these must be set
 * before any row is shown or touched.
 */
package com.dalnodex.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.ClickGestureListener;
import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.DatabaseManager;
import com.dalnodex.easytalk.DialPadActivity;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.R;
import com.dalnodex.easytalk.Recents;

/**
 * Keeps its own reference to the cursor it was given and reads rows from it by position, with a
 * fixed column order: 0 row id, 1 remote id, 2 remote name, 3 timestamp, 4 call status, 5 carrier.
 */
public class CallsAdapter extends SimpleCursorAdapter {

	private static final String TAG = "CallsAdapter";

	private LayoutInflater inflater;

	/**
	 * These view and widget fields are overwritten on every getView call, so row actions rely on
	 * the values their listeners captured when that row was built.
	 */
	private View view;
	private TextView call_id;
	private TextView call_num;
	private TextView call_timestamp;
	private ImageView call_photo;

	private ImageView delete_call;

	private int resId = 0;
	private int rowid;
	private LinearLayout call_detail;

	private Context context;
	private int layout;
	private Cursor c;

	public CallsAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.layout = layout;
		this.c = c;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v(TAG, "CallsAdapter: newView()");

		Cursor cursor = this.c;
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(position);
			Log.v("DialPadActivity", "position = " + position);

		}

		// A new row is inflated on every call and convertView is never reused.
		LayoutInflater inflater = LayoutInflater.from(context);

		view = inflater.inflate(layout, parent, false);
		
		String id = cursor.getString(0);
		String remoteID = cursor.getString(1);
		String remoteName = cursor.getString(2);
		// Stored names may carry doubled quote characters, which are collapsed back to single ones
		// for display, e.g. a''b becomes a'b and a""b becomes a"b.
		if (remoteName!=null && (remoteName.contains("\"\"") || remoteName.contains("''"))) {
			remoteName = remoteName.replaceAll("\"\"", "\"").replaceAll("''", "'");
		}
		Log.v(TAG, "remoteName2 = " + remoteName);
		String timestamp = cursor.getString(3);
		String callStatus = cursor.getString(4);
		String carrier = cursor.getString(5);
		

		// Column 0 must parse as a decimal integer, or Integer.valueOf throws
		// NumberFormatException here.
		rowid = Integer.valueOf(id);

		

		call_photo = (ImageView) view.findViewById(R.id.call_row_photo);
		call_detail = (LinearLayout) view.findViewById(R.id.call_detail);

		// The number of calls for this remote id comes from the Recents activity and is shown in
		// parentheses after the name.
		int amount = ((Recents) Recents.recentsActivity).getAmount(remoteID);

		call_id = (TextView) view.findViewById(R.id.call_row_id);

		call_id.setVisibility(View.GONE);
		if (call_id != null)
			call_id.setText(id);

		call_num = (TextView) view.findViewById(R.id.call_row_number);
		Log.v(TAG, "remoteName = " + remoteName);
		// The title is set only when a remote id and a non-empty name both exist; otherwise the
		// row keeps the layout's default text. Example: name "Ann" with an amount of 3 shows "Ann
		// (3)", drawn in red when the status column is "1".
		if (call_num != null && remoteID != null && remoteName != null && !"".equals(remoteName)) {

			StringBuilder showTitle = new StringBuilder(remoteName);

			showTitle.append(" (").append(amount).append(")");

			call_num.setText(showTitle.toString());
			if (callStatus.equals("1")) {
				call_num.setTextColor(Color.RED);
			}
		}

		call_timestamp = (TextView) view.findViewById(R.id.call_row_timestamp);
		if (call_timestamp != null)
			call_timestamp.setText(timestamp);

		// Each row gets its own gesture listener carrying that row's id, name and carrier, so
		// taps, flings and long presses act on the party shown.
		view.setOnTouchListener(new gestureListener(context, remoteID,
				remoteName, carrier));
		view.setFocusable(true);
		view.setClickable(true);
		view.setLongClickable(true);

		// This is an effectively final copy of the possibly rewritten name, needed because the
		// anonymous click listener can only capture final or effectively final locals.
		final String rName = remoteName;
		// The detail area opens the call detail screen directly, separately from the row's gesture
		// handling.
		call_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("remoteID = " + remoteID + ";carrier = "
						+ carrier);
				((Recents) Recents.recentsActivity).showCallDetail(remoteID, rName, carrier);
			}

		});


		return view;

	}

	/**
	 * Bridges raw touch events to GestureDetector callbacks; the detector is built with this
	 * object as its listener, so the tap, fling and long-press overrides below receive its
	 * results.
	 */
	class gestureListener extends ClickGestureListener {

		private String remoteID = "";
		private String remoteName = "";
		private String carrier = "";
		private GestureDetector gd = new GestureDetector(this);
		private Context context;

		public gestureListener(Context context, String id, String name,
				String carrier) {
			// Long-press detection is switched on explicitly so that onLongPress can fire.
			gd.setIsLongpressEnabled(true);
			remoteID = id;
			remoteName = name;
			this.carrier = carrier;
			this.context = context;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch on the row is fed to the detector, which decides whether it was a tap,
			// fling or long press.
			return gd.onTouchEvent(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i(TAG, "onSingleTapUp");

			// Switches the host to the "Calls" tab before dialing.
			Luncher.tabHost.setCurrentTabByTag("Calls");
			
			// The carrier value "isPhoneCall" selects makePhoneCall with the id alone; any other
			// carrier takes the makeCall path, which also passes the name.
			if(carrier.equals("isPhoneCall")){
				((DialPadActivity) DialPadActivity.dialActivity).makePhoneCall(
						this.remoteID, false);
			}else{

				((DialPadActivity) DialPadActivity.dialActivity).makeCall(
						this.remoteID, this.remoteName, true);
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.i(TAG, "onFling");
			// A fling in any direction and at any speed asks for confirmation. Only Yes calls
			// deleteOneCall for this remote id; No just closes the dialog.
			new AlertDialog.Builder(context).setMessage(
					"Do you want to clear call history about " + this.remoteName + " ?")
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((Recents) Recents.recentsActivity).deleteOneCall(remoteID);
						}
					}).show();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i(TAG, "onLongPress");
			// Opens the themed action menu for this row; the carrier decides which entries it
			// shows.
			CustomDialog dialog = new CustomDialog(context, R.style.dialog, remoteID,
					remoteName, carrier);
			dialog.show();

		}
	}

	/**
	 * Action menu for one call-log party. Its item fields are assigned in onCreate, so the
	 * comparisons in clickListener only match after the dialog has been shown.
	 */
	class CustomDialog extends Dialog {

		private Context context;
		private String remoteID = "";
		private String remoteName = "";
		private String carrier = "";
		public TextView callItem;
		public TextView smsItem;
		public TextView detailItem;
		public TextView addItem;
		public TextView deleteItem;
		public TextView renameItem;
		

		class clickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Items are told apart by identity against the fields set in onCreate; each branch
				// performs one action and then dismisses the menu.
				if (v == callItem) {

					Luncher.tabHost.setCurrentTabByTag("Calls");
					if (carrier.equals("isPhoneCall")) {
						((DialPadActivity) DialPadActivity.dialActivity)
								.makePhoneCall(remoteID, false);
					} else {
						((DialPadActivity) DialPadActivity.dialActivity)
								.makeCall(remoteID, remoteName, true);
					}
					dismiss();

				} else if (v == smsItem) {
					// For phone-call entries the SMS branch shows the Attention_31 warning instead
					// of sending; onCreate also hides that item in this case.
					if (carrier.equals("isPhoneCall")) {
						Consts.Methods.showDialog(
								Recents.recentsActivity,
								context.getText(R.string.Attention).toString(),
								context.getText(R.string.Attention_31)
										.toString());

					} else {
						((DialPadActivity) DialPadActivity.dialActivity)
								.sendSMS(remoteID, remoteName, true);
					}
					dismiss();
				} else if (v == detailItem) {
					((Recents) Recents.recentsActivity).showCallDetail(remoteID, remoteName,carrier);
					dismiss();
				} else if (v == addItem) {
					((Recents) Recents.recentsActivity).addToFavorite(remoteID, remoteName);
					dismiss();
				} else if (v == deleteItem) {
					((Recents) Recents.recentsActivity).deleteOneCall(remoteID);
					dismiss();
				} else if (v == renameItem) {
					// Rename opens EditDialog before this menu is dismissed.
					new EditDialog(context, R.style.dialog, remoteID,
							remoteName).show();
					dismiss();

				}
			}

		}

		/**
		 * This constructor leaves carrier empty, so onCreate treats the party as not a phone call
		 * and shows every item.
		 */
		public CustomDialog(Context context, String remoteID, String remoteName) {
			super(context);
			this.context = context;
			this.remoteID = remoteID;
			this.remoteName = remoteName;

		}

		public CustomDialog(Context context, int theme, String remoteID,
				String remoteName, String carrier) {
			super(context, theme);
			this.context = context;
			this.remoteID = remoteID;
			this.remoteName = remoteName;
			this.carrier = carrier;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog);
			
			setTitle("Custom Dialog");
			callItem = (TextView) findViewById(R.id.call);
			smsItem = (TextView) findViewById(R.id.sms);
			detailItem = (TextView) findViewById(R.id.detail);
			addItem = (TextView) findViewById(R.id.add);
			deleteItem = (TextView) findViewById(R.id.delete);
			renameItem = (TextView) findViewById(R.id.edit_name);
			// Phone-call entries hide SMS, favorite and rename, which leaves call, detail and
			// delete.
			if (carrier.equals("isPhoneCall")) {
				smsItem.setVisibility(View.GONE);
				addItem.setVisibility(View.GONE);
				renameItem.setVisibility(View.GONE);

			} else {
				smsItem.setVisibility(View.VISIBLE);
				addItem.setVisibility(View.VISIBLE);
				renameItem.setVisibility(View.VISIBLE);

			}

			callItem.setOnClickListener(new clickListener());
			smsItem.setOnClickListener(new clickListener());
			detailItem.setOnClickListener(new clickListener());
			addItem.setOnClickListener(new clickListener());
			deleteItem.setOnClickListener(new clickListener());
			renameItem.setOnClickListener(new clickListener());

		}

		
		@Override
		protected void onStop() {
			Log.d("test", "+++++++++++++++++++++++++++");
		}

	}

	/**
	 * Rename dialog for one remote id. It is prefilled with the current name, checks the input as
	 * it is typed, and on OK writes the new name through Recents and the database.
	 */
	class EditDialog extends Dialog {

		private Context context;
		private String remoteID = "";
		private String remoteName = "";

	
		private TextView descriptionTv;
		private EditText displaynameEv;
		private Button btOk;
		private Button btNo;

		
		public EditDialog(Context context, int theme, String remoteID,
				String remoteName) {
			super(context, theme);
			this.context = context;
			this.remoteID = remoteID;
			this.remoteName = remoteName;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_dialog);
			setTitle("Custom Dialog");

			descriptionTv = (TextView) findViewById(R.id.description);
			displaynameEv = (EditText) findViewById(R.id.edit_displayname);
			btOk = (Button) findViewById(R.id.edit_ok);
			btNo = (Button) findViewById(R.id.edit_no);
			btOk.setOnClickListener(new clickListener());
			btNo.setOnClickListener(new clickListener());

			displaynameEv.setText(remoteName);
			displaynameEv.setTextColor(R.color.darkgrey);
			displaynameEv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			displaynameEv.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Do nothing
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Empty text is skipped. Non-empty text turns black, and a name failing
					// IsLegalName shows the Attention_28 warning. Only when the name is also
					// longer than 16 characters is its last character dropped. Example: an illegal
					// 17-character entry is cut to 16; setText re-enters this method, which warns
					// again and does not trim further.
					if (s.length() > 0) {
						displaynameEv.setTextColor(Color.BLACK);
						if (!Consts.Methods.IsLegalName(s.toString())) {
							Consts.Methods.showDialog(
									Recents.recentsActivity,
									context.getText(R.string.Attention)
											.toString(),
									context.getText(R.string.Attention_28)
											.toString());
							
							if (s.length() > 16) {
								String str = s.subSequence(0, s.length() - 1)
										.toString();
								displaynameEv.setText(str);
							}

						}

					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Do nothing

				}
			});

		}

		
		@Override
		protected void onStop() {
			Log.d("test", "+++++++++++++++++++++++++++");
		}


		class clickListener implements android.view.View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (v == btOk) {
					String displayname = displaynameEv.getText().toString();
					// An empty name is refused with the Attention_12 warning, and the dialog stays
					// open.
					if (displayname == null || "".equals(displayname)) {
						Consts.Methods.showDialog(
								Recents.recentsActivity,
								context.getText(R.string.Attention).toString(),
								context.getText(R.string.Attention_12)
										.toString());
					} else {
						((Recents) Recents.recentsActivity).modifyDisplayName(
								remoteID, displayname);
						// After Recents updates the name, the "remotename" column for this remote
						// id is written through DatabaseManager, which is closed right after.
						DatabaseManager dbM = new DatabaseManager(context);
						ContentValues vals = new ContentValues();
						vals.put("remotename", displayname);
						dbM.updateMessage(remoteID, vals);
						dbM.close();
						dismiss();
					}
				} else if (v == btNo) {
					dismiss();
				}
			}

		}

	

	}

	
	
	/**
	 * Joins the dot-separated parts of a name, skipping "cn" parts and, for each "com" part,
	 * deleting the last character collected so far. Example: "a.bc.com" collects "a", then "abc",
	 * then drops the last character to give "ab". A name whose first part is "com" calls
	 * deleteCharAt(-1), which throws StringIndexOutOfBoundsException.
	 */
	public static String getShowName(String name) {
		String[] str = name.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length; i++) {
			if (str[i].equals("com") || str[i].equals("cn")) {
				if (!str[i].equals("cn")) {
					sb.deleteCharAt(sb.length() - 1);
				}
			} else {
				sb.append(str[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Left empty, so content-change notifications on the cursor do not trigger a requery, and the
	 * list does not refresh by itself.
	 */
	@Override
	protected void onContentChanged() {

	}

}
