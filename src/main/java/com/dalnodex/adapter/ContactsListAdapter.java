/*
 * Shows an alphabetical contact list from a cursor, with a letter header above the first row of
 * each letter, and supports fast scrolling through SectionIndexer. The constructor walks the whole
 * cursor once to record each row's letter in sections and each letter's first row in alphaIndexer.
 * getView then moves the shared cursor to the previous row and the current row to decide whether a
 * header is needed. Letters come from GetAlphas, and tapping a row either fills the new-message
 * recipient field or stores the user id and opens contact details, depending on which activity
 * owns the adapter.
 */
package com.dalnodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.Contacts;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.NewMsgActivity;
import com.dalnodex.easytalk.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ContactsListAdapter extends SimpleCursorAdapter implements SectionIndexer{

	public static final String TAG = "ContactsListAdapter";

	private TextView name;
	private TextView alpha;
	private ImageView image_photo;
	private ImageView image_easytalk;
	private TextView is_favorite;

	private int layout;
	private Cursor c;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	private Context context;
	private Activity activity;

	private int position = 0;

	/**
	 * Both keys are static, so every instance of this adapter shares them, and each getView call
	 * overwrites them.
	 */
	private static String SORT_KEY_PRE = "";
	private static String SORT_KEY;
	
	public ContactsListAdapter(Activity activity, Context context, int layout, Cursor c, String[] from, int[] to){
		super(context, layout, c, from, to);
		this.context = context;
		this.alphaIndexer = new HashMap <String, Integer>();

		// There is one entry per row, not per letter. For example, rows Adam, Anna and Bob give
		// sections {A, A, B} and alphaIndexer {A=0, B=2}.
		this.sections = new String[c == null ? 0 : c.getCount()];
		// Row i's letter goes to sections[i], and each letter's first row to alphaIndexer.
		for (int i = 0; i < sections.length && c.moveToPosition(i); i++) {
			// The cursor must have a sort_key column.
			sections[i] = new GetAlphas().getAlpha(c.getString(c.getColumnIndex("sort_key")));
			if (!alphaIndexer.containsKey(sections[i])) alphaIndexer.put(sections[i], i);
		}
		
		this.layout = layout;
		this.c = c;
		this.activity = activity;
	}

	@Override
	public long getItemId(int position) {
		return this.position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = LayoutInflater.from(context);

		View v;     
		// A recycled row view is reused as is, and every child below is reset for the new
		// position.
		if (convertView != null){
			v = convertView;
		}
		else{
			v = inflater.inflate(layout, parent, false);
		}

		alpha = (TextView) v.findViewById(R.id.alpha);
		name = (TextView) v.findViewById(R.id.contact_name);
		image_photo = (ImageView) v.findViewById(R.id.contact_photo);
		image_easytalk = (ImageView)v.findViewById(R.id.is_easytalk);
		is_favorite = (TextView) v.findViewById(R.id.is_favorite);
		this.position = position;

		Cursor c = this.c; 

		// get the previous row's sort key (row 0 has none and always shows its header)
		if(c.moveToPosition(position-1)) {
			SORT_KEY_PRE = c.getString(c.getColumnIndex("sort_key"));
		}
		// On an empty cursor the move is skipped.
		if(c.getCount() > 0) {
			// move cursor to position
			c.moveToPosition(position);
		}

		//get field data
		final String userid = c.getString(c.getColumnIndex("userid"));
		String accountname = c.getString(c.getColumnIndex("accountname"));
		final byte[] bmp = c.getBlob(c.getColumnIndex("userphoto"));
		final int is_easy = c.getInt(c.getColumnIndex("iseasytalkuser"));
		String sort_key = c.getString(c.getColumnIndex("sort_key"));
		final String emailorphone = c.getString(c.getColumnIndex("emailorphone"));
		
		// unescape doubled quotes stored in the database
		if(accountname != null && (accountname.contains("\"\"") || accountname.contains("''")) ){
			accountname = accountname.replaceAll("\"\"", "\"").replaceAll("''", "'");
		}

		Log.e("test", " is_easy = " + is_easy);
		
		// A value of 1 shows the badge; INVISIBLE rather than GONE keeps its space so the names
		// stay aligned.
		if(is_easy == 1){
			image_easytalk.setVisibility(View.VISIBLE);
		}else{
			image_easytalk.setVisibility(View.INVISIBLE);
		}
		
		is_favorite.setVisibility(View.INVISIBLE);
		
		// Html.fromHtml renders the name as HTML, so an entity such as &amp; displays as its
		// character, and a null name shows as empty.
		name.setText(Html.fromHtml(accountname != null ? accountname : "", null, null));
		SORT_KEY = sort_key;
		


		// Inside NewMsgActivity the header view is left untouched.
		if(activity != NewMsgActivity.newMsgActivity){
			String currentStr = new GetAlphas().getAlpha(SORT_KEY);
			String previousStr = new GetAlphas().getAlpha(SORT_KEY_PRE);

			// For example, a previous key of Anna and a current key of Bob give A and B, so the
			// header B is shown.
			if(position == 0 || !previousStr.equals(currentStr)){
				alpha.setVisibility(View.VISIBLE);
				alpha.setText(currentStr);
			}else{
				alpha.setVisibility(View.GONE);
			}
		}


		// run() is called directly rather than scheduled, so the task executes synchronously, and
		// runOnUiThread runs the Runnable at once when getView is already on the UI thread.
		TimerTask timerTaskExp = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						loadPhonePhoto(image_photo, bmp);
						cancel();//only load one time
					}
				});
			}
		};
		timerTaskExp.run();

		// A new listener is set on each bind, so it captures this row's userid, is_easy and
		// emailorphone.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity == NewMsgActivity.newMsgActivity){
					// for NewMsgActivity.						
					NewMsgActivity.newMsgActivity.msg_new_input.setText(emailorphone);
				}
				else {
					// for ContactActivity.
					SharedPreferences preferences = Contacts.contactsActivity.getSharedPreferences ("UDID", 0);
					// commit() writes synchronously, so udid and the flag below are stored before
					// showContactDetails is reached.
					preferences.edit().putString ("udid", userid).commit ();
				
					Contacts.isMainLayout = false;
					
					if(is_easy == 1){
						preferences.edit().putBoolean ("iseasytalkuser", true).commit ();
					}else{
						preferences.edit().putBoolean ("iseasytalkuser", false).commit ();
					}

					Luncher.contacts_current_page = 2;
					
					((Contacts)Contacts.contactsActivity).showContactDetails(userid, is_easy, null, null);
				}
				
			}
		});
		
		return v;
	}

	public int getPositionForSection(int section) {
		String s = "";
		// Sections 0 and 1 index directly; from 2 on the index is shifted down by two, so section
		// 5 reads sections[3]; the answer is the first row with that row's letter.
		if (section-2 >= 0) {
			s = sections[section - 2];
		} else {
			s = sections[section];
		}
		// The lookup yields the first row index recorded for that letter in the constructor.
		return alphaIndexer.get(s);
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return sections;
	}

	private void loadPhonePhoto(ImageView imagePhoto, byte[] bmp) {
		// With no blob the ImageView keeps whatever it showed before.
		if(bmp != null){
			ByteArrayInputStream imageStream = new ByteArrayInputStream(bmp);
			// decodeStream returns null for bytes it cannot decode, and setImageBitmap(null) then
			// clears the image.
			Bitmap theImage = BitmapFactory.decodeStream(imageStream);

			imagePhoto.setImageBitmap(theImage);
		}
	}

	// Class for get current alphabet
	public class GetAlphas {
		/**
		 * Examples: " bob" gives B, "7up" gives #, null or blank gives #, and "Émile" gives É
		 * unchanged, because É falls outside [A-Za-z].
		 */
		public String getAlpha(String str) {
			String firstch = "";
			if (str == null || str.trim().length()==0){
				return "#";   
			}
			else
			{		
				firstch = str.trim().substring(0, 1);
				Pattern patternLetter = Pattern.compile("^[A-Za-z]+$");
				Pattern patternNum = Pattern.compile("^[0-9]+$");
				
				if (patternLetter.matcher(firstch).matches()){
					return firstch.toUpperCase();
				}
				else if(patternNum.matcher(firstch).matches()){
					return "#";
				}
				else{
					return firstch;
				}        
			}        
		}
	}
}
