/*
 * Lets the user type a contact name or number and send a message to it. Each edit re-queries the
 * contacts: non-empty input lists friendsByPrefix results, and empty input lists
 * findEasytalkUser's result. Sending, from the button or the keyboard action, copies the input
 * into DialPadActivity's sip_uri_box and calls its sendSMS. The static isSending flag blocks a
 * second send, and this file only ever sets it to true. The activity owns the cursor it queries:
 * it closes it before each new query and in onPause, and onResume queries again.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnodex.adapter.ContactsListAdapter;

public class NewMsgActivity extends Activity {
	
    public static NewMsgActivity newMsgActivity = null;
    
    private ContactsListAdapter contactsListAdapter;
    public static final String TAG = "NewMsgActivity";
    protected Button msg_new_cancel;
    protected Button msg_new_send;
    public EditText msg_new_input;

    public final static String NEW_MSG = "new_msg";
    
    private TextView mDialogText;
    
    private ListView friends_list;
    private Cursor cursor;
    
    /**
     * Static, so its value carries over between instances of this screen.
     */
    public static boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_new);

		newMsgActivity = this;
		
		friends_list = (ListView) findViewById(R.id.friends_list);

		msg_new_cancel = (Button)findViewById(R.id.message_new_cancel); 
		msg_new_send = (Button)findViewById(R.id.message_new_send); 
		
		msg_new_input = (EditText)findViewById(R.id.message_new_edit); 
		
        // Bind the listener for the text box(searching friends)
		msg_new_input.addTextChangedListener(new TextWatcher()
        {
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count)
	            {
	            	
	            	textChanged();
	        		
	            }

	            public void beforeTextChanged(CharSequence s, int start, int count, int after)
	            {
	            }

	            public void afterTextChanged(Editable s)
	            {
	            }
        });
		
		// Bind the listener for the text box(sending SMS)
		msg_new_input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	
            public boolean onEditorAction(TextView v, int actionId,
            		KeyEvent event)
            {

        		if (!isSending) {
        			sendMsg();
				}
            	
            	// Returning false leaves the action to the editor's default handling as well.
            	return false;
            }
        });
		
        mDialogText = (TextView) findViewById(R.id.friends_index_dialog);
        mDialogText.setVisibility(View.INVISIBLE);
		
		
		// new message cancel button
		msg_new_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		// sending message
		msg_new_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Log.v(TAG,"new message onclick");
				
        		if (!isSending) {
        			sendMsg();
				}
			}
		});
		
		searchFriends(null, true);
	
	}
	
	
	private void textChanged() {
		
		String search = msg_new_input.getText().toString();
		
		// The send button shows the typed text, led by three spaces.
		msg_new_send.setText("   " + search);
		
		
		// Typing and then clearing the box, e.g. "a" then "", switches from a prefix search back
		// to the isET query.
		if(search != null && search.length() > 0){
			searchFriends(search, false);
		} else {
			searchFriends(null, true);
		}
		
	}
	
	private void sendMsg() {
		
		
		Log.v(TAG,"sendMsg()");
		
		isSending = true;
		
		((DialPadActivity)DialPadActivity.dialActivity).sip_uri_box.setText(msg_new_input.getText());
		((DialPadActivity)DialPadActivity.dialActivity).sendSMS(null,null,false);
		
		Log.v(TAG,"sendMsg() finish");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With DialPadActivity's progress dialog open, Back only closes that dialog and is
		// consumed; otherwise the screen handles Back as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& ((DialPadActivity)DialPadActivity.dialActivity).progressDialog != null){
			
			((DialPadActivity)DialPadActivity.dialActivity).progressDialog.dismiss();
			((DialPadActivity)DialPadActivity.dialActivity).progressDialog = null;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	

	
	@Override
	protected void onPause() {
		super.onPause();

		// The cursor is closed whenever the screen leaves the foreground; onResume rebuilds it
		// through textChanged.
		if (cursor != null) {
			 cursor.close();
			 cursor = null;
		}		
					
		Log.v(TAG,"onPause()");

	}

	@Override
	protected void onResume(){
		super.onResume();
		Log.v(TAG,"onResume()");
		textChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	
		Log.v(TAG,"onStop()");
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.v(TAG,"onDestroy()");
	
	}
	
	
	 public void searchFriends(String input, boolean isET) {
		 
				 // The previous cursor is closed first, since a new one replaces it on every
				 // search.
				 if (cursor != null) {
					 
					  cursor.close();
					  cursor = null;
				 }
				 
				 // With isET true the input is ignored and findEasytalkUser's result is listed;
				 // with false, friendsByPrefix(input, true) is listed.
				 if(isET){

					 cursor = ((Contacts)Contacts.contactsActivity).findEasytalkUser();
		
				 } else {
				 
					 cursor = ((Contacts)Contacts.contactsActivity).friendsByPrefix(input, true);
				 }
				 				 
				if ( cursor != null )
				{
					
					if (cursor.getCount() >=0 )
					{
						// Friends matched the index, add  into list and display them
						createAdapter(cursor);
						
					}
				}
		 
				// If the query gave no cursor, the adapter from the last successful query is set
				// again.
				friends_list.setAdapter(contactsListAdapter);
		 
	}
	 
		 
	 public void createAdapter(Cursor cur) {
	
			// Three cursor columns feed the row layout's views; ContactsListAdapter receives both
			// arrays together with the layout.
			String[] from = new String[] {"userphoto", "accountname", "iseasytalkuser" };
			int[] to = new int[] { R.id.alpha, R.id.contact_photo, R.id.contact_name,R.id.is_easytalk};
	
			// create cursor adapter wrapper and initialize with data
			contactsListAdapter = new ContactsListAdapter(newMsgActivity,getBaseContext(),R.layout.contact_row, cur, from, to);
	 }
	
	
}
