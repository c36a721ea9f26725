/*
 * Renders the call history with one party as a chat-style bubble of HTML text: the name, then the
 * outgoing call times, then the incoming call times. getView inflates a row and hands generateView
 * the adapter's whole cursor, which it walks from the first row. As a result, every row this
 * adapter builds shows the same summary of all rows. The call state of the last row read decides
 * which side the bubble and photo sit on.
 */
package com.dalnodex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.R;

import java.util.ArrayList;

public class CallsDetailAdapter extends SimpleCursorAdapter {

	private String TAG = "CallsDetailAdapter";

	private LayoutInflater inflater;


	View view;
	TextView calld_content;
	ImageView calld_r_photo;
	ImageView calld_l_photo;

	LinearLayout calld_container;

	private int callid = 0;

	private int resId = 0;

	private Context context;
	private int layout;
	private Cursor c;

	/**
	 * These builders are recreated on every generateView call and only hold HTML fragments within
	 * that call.
	 */
	StringBuilder html;
	StringBuilder outgoingHtml;
	StringBuilder incomingHtml;
	
	public CallsDetailAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int id) {
		super(context, layout, c, from, to);
		this.context = context;
		this.layout = layout;
		this.callid = id;
		this.c = c;

	}

	public View generateView(Cursor cursor, View v) {


		calld_l_photo = (ImageView) v.findViewById(R.id.calld_l_photo);
		calld_r_photo = (ImageView) v.findViewById(R.id.calld_r_photo);

		calld_content = (TextView) v.findViewById(R.id.calld_content);
		calld_container = (LinearLayout) v
				.findViewById(R.id.calld_content_container);

		int callstate = 0;
		html = new StringBuilder();
		outgoingHtml = new StringBuilder();
		incomingHtml = new StringBuilder();
		ArrayList<String> outgoingTimes = new ArrayList<String>();
		ArrayList<String> incomingTimes = new ArrayList<String>();
		
		outgoingHtml.append("<span><small>OutgoingCall:</small><span><br>");
		incomingHtml.append("<span><small>IncomingCall:</small><span><br>");
		Log.v(TAG, TAG+": c.getCount(): "+cursor.getCount());
		// Column 10 holds the start time, column 7 the call state, and column 5 the name, which is
		// read from the first row.
		String[] startTime = new String[cursor.getCount()];
		// Moving to the first row repositions the cursor shared with the adapter. On an empty
		// cursor nothing is appended and callstate stays 0, giving an empty right-side bubble.
		if (cursor.moveToFirst()) {
			String remoteName = cursor.getString(5);
			if (remoteName!=null && (remoteName.contains("\"\"") || remoteName.contains("''"))) {
				remoteName = remoteName.replaceAll("\"\"", "\"").replaceAll("''", "'");
			}
			String msg = "<span><small>"+remoteName+"</small><span><br>";
			html.append(msg);
			for (int i=0; i<cursor.getCount(); i++) {
				startTime[i] = cursor.getString(10);
				
				// Line breaks in the time become spaces, so each time stays on one line of the
				// HTML.
				startTime[i] = startTime[i].replace("\n", " ");
				startTime[i] = startTime[i].replace("\r", " ");
				callstate = cursor.getInt(7);
				// State 1 counts as outgoing; every other value is filed as incoming.
				if (callstate == 1) {
					outgoingTimes.add(startTime[i]);
				} else {
					incomingTimes.add(startTime[i]);
				}
				cursor.moveToNext();
				Log.v(TAG, TAG+": startTime["+i+"]" + startTime[i]);
				
			}
			// Each section header is added only when its list is non-empty. Example: states 1, 0,
			// 1 give two outgoing times and one incoming time.
			if (outgoingTimes.size() != 0) {
				for (String s : outgoingTimes) {
					outgoingHtml.append("<span><small>"+s+"</small><span><br>");
				}
				html.append(outgoingHtml);
			}
			if (incomingTimes.size() != 0) {
				for (String s : incomingTimes) {
					incomingHtml.append("<span><small>"+s+"</small><span><br>");
				}
				html.append(incomingHtml);
			}
		}		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calld_container.getLayoutParams();
		// callstate holds the value from the last row. With states 1, 0, 1 it is 1, so the photo
		// goes on the left with the bubble to its right using chat_left; any other final state
		// uses the right-hand layout.
		if (callstate == 1) {
			calld_l_photo.setVisibility(View.VISIBLE);
			calld_r_photo.setVisibility(View.GONE);
			
			params.addRule(RelativeLayout.RIGHT_OF, R.id.calld_l_photo);
			calld_container.setLayoutParams(params);
		} else {
			calld_r_photo.setVisibility(View.VISIBLE);
			calld_l_photo.setVisibility(View.GONE);
			
			params.addRule(RelativeLayout.LEFT_OF, R.id.calld_r_photo);
			calld_container.setLayoutParams(params);
		}
		if (calld_content != null) {
			if (callstate == 1) {
				calld_container
						.setBackgroundResource(R.drawable.chat_left);
				calld_content.setText(Html.fromHtml(html.toString()));
			} else {
				calld_container
						.setBackgroundResource(R.drawable.chat_right);
				calld_content.setText(Html.fromHtml(html.toString()));
			}
		}

		return v;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	

		// A new row is inflated each time. The position is not used, since generateView reads all
		// rows.
		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(layout, parent, false);

		Cursor cursor = this.c;
		
		return generateView(cursor, v);

	}

	/**
	 * Left empty, so cursor change notifications do not requery the data.
	 */
	@Override
	protected void onContentChanged() {

	}

}
