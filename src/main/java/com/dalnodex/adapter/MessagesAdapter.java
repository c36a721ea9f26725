/*
 * Binds message rows from a cursor read by column index as id, name, body, timestamp and status.
 * Each row gets an icon for its body type and status, plus delete, open and recover handlers that
 * call static members of Messages. Behaviour depends on the static Messages.MessageEditable,
 * Messages.messageCurrentPage and Luncher.Messages_Edit, read at bind or click time. The view
 * fields are overwritten on every bind, so the handlers look up the id inside the clicked row
 * instead.
 */
package com.dalnodex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.Messages;
import com.dalnodex.easytalk.R;

public class MessagesAdapter extends SimpleCursorAdapter{
	private String TAG = "MessagesAdapter";
	/**
	 * These hold the views of whichever row was bound last, not of any one row.
	 */
	TextView message_id; 
	TextView message_name; 
	TextView message_msg; 
	TextView message_timestamp; 
	ImageView message_status;
	ImageView message_photo; 
	View view; 
	ImageView delete_message;
	private int layout;
	public MessagesAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		this.layout = layout;
	}

	// Content changes are deliberately ignored; the cursor is not requeried here.
	@Override
	protected void onContentChanged() {
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(layout, parent, false);
	}

	// Fills a new or recycled row. CursorAdapter positions its cursor on the row before bindView,
	// so this cursor reads the same row as the parameter.
	private void fill(View v, Context context) {
		Cursor c = this.getCursor();
		// Columns 0 to 4 must be id, name, body, timestamp and status in that order.
		String id = c.getString(0);
		final String name = c.getString(1);
		String msg = c.getString(2);
		String timestamp = c.getString(3);
		int status = c.getInt(4);
		
		delete_message = (ImageView)v.findViewById(R.id.delete_message);
		message_photo = (ImageView)v.findViewById(R.id.message_photo);
		
		if(Messages.MessageEditable){
			delete_message.setVisibility(View.VISIBLE);
			// The delete drawable is set only on pages 1 and 4; other pages keep the layout's own
			// background.
			if(Messages.messageCurrentPage == 1 || Messages.messageCurrentPage == 4)
				delete_message.setBackgroundResource(R.drawable.delete);
		}
		else
			delete_message.setVisibility(View.GONE);
		
		message_id = (TextView)v.findViewById(R.id.message_id);
		if(message_id != null)
			message_id.setText(id);
		
		message_name = (TextView)v.findViewById(R.id.message_name);
		if(message_name != null)
			message_name.setText(name);
		
		message_msg = (TextView) v.findViewById(R.id.message_body);
		// Clearing text and background first stops a recycled row from keeping the previous
		// message's content.
		message_msg.setText("");
		message_msg.setBackgroundResource(0);
		if(msg != null){
			// The order of checks decides the icon: a body containing both ".jpg" and ".mp4" shows
			// the picture. Location needs both words.
			if(msg.contains(".jpg"))
				message_msg.setBackgroundResource(R.drawable.picture);
			else if(msg.contains(".mp4"))
				message_msg.setBackgroundResource(R.drawable.video);
			else if(msg.contains(".aac"))
				message_msg.setBackgroundResource(R.drawable.voice);
			else if(msg.contains("latitude") && msg.contains("longitude"))
				message_msg.setBackgroundResource(R.drawable.location);
			else{
				message_msg.setText(msg);
				// The text is set first so addSmileySpans receives it back from the view as a
				// CharSequence.
				message_msg.setText(Consts.Methods.addSmileySpans(context, message_msg.getText()));
			}
		}
		
		message_timestamp = (TextView)v.findViewById(R.id.message_timestamp);
		if(message_timestamp != null)
			message_timestamp.setText(timestamp);
		
		message_status = (ImageView)v.findViewById(R.id.have_new_msg);
		// A status other than 0, 1 or 2 leaves the background unchanged, which on a recycled row
		// is the earlier row's icon.
		if(status == 0)
			message_status.setBackgroundResource(R.drawable.newsms);
		else if(status == 2)
			message_status.setBackgroundResource(R.drawable.recover_message);
		else if(status == 1)
			message_status.setBackgroundResource(R.drawable.oldsms);
	}
	

	@Override
	public void bindView(View v, Context context, Cursor c) {
		// The handlers below read the id back from the row's own message_id view at click time.
		fill(v, context);
		view = v;
		message_id = (TextView)view.findViewById(R.id.message_id);
		
		Log.i(TAG, TAG + " :-------------------------> " + message_id.getText().toString());
		
		message_name = (TextView)view.findViewById(R.id.message_name);
		delete_message = (ImageView)view.findViewById(R.id.delete_message);
		message_photo = (ImageView)view.findViewById(R.id.message_photo);
		message_status = (ImageView)v.findViewById(R.id.have_new_msg);
		if(Messages.MessageEditable){
			delete_message.setVisibility(View.VISIBLE);
			
		}
		else 
			delete_message.setVisibility(View.GONE);
		delete_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The delete icon's direct parent must contain message_id. parseInt throws on text
				// that is not a whole number.
				ViewGroup layout = (ViewGroup) v.getParent();
				message_id = (TextView) layout.findViewById(R.id.message_id);
				int id = Integer.parseInt(message_id.getText().toString());
				Messages.deleteMessage(id);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A row opens its detail only when Messages_Edit is 0 and the page is 1 or 4.
				if(Luncher.Messages_Edit == 0){
					if(Messages.messageCurrentPage == 1 || Messages.messageCurrentPage == 4){
						message_id = (TextView)v.findViewById(R.id.message_id);
						int id = Integer.parseInt(message_id.getText().toString());
						((Messages)Messages.messagesActivity).showMsgDetail(id,null,null,null,null,false);
					}
				}
			}
		});
		message_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Messages.messageCurrentPage == 3){
					// Climbs three parents from the status icon to reach the container holding
					// message_id, so this depends on the layout's nesting depth.
					ViewGroup layout = (ViewGroup) v.getParent().getParent().getParent();
					message_id = (TextView) layout.findViewById(R.id.message_id);
					Log.i(TAG, TAG + " : " + message_id.getText().toString());
					int id = Integer.parseInt(message_id.getText().toString());
					Messages.recoverMessage(id);
				}
			}
		});
	}

}
