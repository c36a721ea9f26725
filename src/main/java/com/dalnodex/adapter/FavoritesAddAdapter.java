/*
 * Shows a contacts cursor as a pick list with letter headers, and lets taps tick rows into the
 * shared Contacts.editlist while Contacts.add_display is set. The constructor walks every row once
 * to fill sections and alphaIndexer, which getPositionForSection then reads. getView builds a
 * fresh row on each call. It moves the shared cursor to the row before the requested one to read
 * that row's sort key, then to the row itself, and shows a letter header only where the letter
 * changes.
 */
package com.dalnodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.Contacts;
import com.dalnodex.easytalk.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class FavoritesAddAdapter extends SimpleCursorAdapter implements SectionIndexer{
	private Context context;
	private Activity activity;
	/**
	 * Letter to the first row index carrying it, e.g. rows with letters A, A, B give A→0 and B→2.
	 */
	private HashMap<String,Integer> alphaIndexer;
	/**
	 * One entry per cursor row, not per distinct letter, so letters repeat.
	 */
	private String[] sections;
	private int layout;
	private Cursor c;
	private int position;
	/**
	 * Both keys are static, so every instance shares them; SORT_KEY_PRE keeps its last value
	 * whenever the move to the previous row fails.
	 */
	private static String SORT_KEY;
	private static String SORT_KEY_PRE = "";

	public FavoritesAddAdapter(Activity activity, Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		alphaIndexer = new HashMap<String,Integer>();
		// A null cursor gives an empty sections array and skips the loop.
		this.sections = new String[c == null ? 0 : c.getCount()];
		// Row i's letter goes to sections[i], and each letter's first row to alphaIndexer.
		for (int i = 0; i < sections.length && c.moveToPosition(i); i++) {
			sections[i] = new GetAlphas().getAlpha(c.getString(c.getColumnIndex("sort_key")));
			if (!alphaIndexer.containsKey(sections[i])) alphaIndexer.put(sections[i], i);
		}
		this.layout = layout;
		this.c = c;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		return c.getCount();
	}

	@Override
	public long getItemId(int position) {
		// Returns the position stored by the latest getView call, not the argument.
		return this.position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so no earlier row's ticks, headers or photo carry over.
		final ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layout, parent, false);
		holder.alpha = (TextView) view.findViewById(R.id.alpha);
		holder.name = (TextView) view.findViewById(R.id.contact_name);
		holder.image_photo = (ImageView) view.findViewById(R.id.contact_photo);
		holder.image_easytalk = (ImageView) view.findViewById(R.id.is_easytalk);
		holder.is_favorite = (TextView) view.findViewById(R.id.is_favorite);
		view.setTag(holder);
		this.position = position;

		// Peek at the previous row's sort_key first. At position 0 the move to -1 fails, and
		// the first row always shows its header.
		if(c.moveToPosition(position - 1)){
			SORT_KEY_PRE = c.getString(c.getColumnIndex("sort_key"));
		}
		if(c.getCount() > 0){
			c.moveToPosition(position);
		}
		
		
		final String userid = c.getString(c.getColumnIndex("userid"));
		String displayName = c.getString(c.getColumnIndex("accountname"));
		final byte[] bmp = c.getBlob(c.getColumnIndex("userphoto"));
		String sort_key = c.getString(c.getColumnIndex("sort_key"));
		int is_easytalk = c.getInt(c.getColumnIndex("iseasytalkuser"));
		if(displayName != null){
			// Collapses doubled quotes, e.g. O''Neil becomes O'Neil.
			if(displayName.contains("\"\"") || displayName.contains("''")){
				displayName = displayName.replaceAll("\"\"", "\"").replaceAll("''", "'");
			}
		}
		final String name = (displayName != null) ? displayName : "";
		// HashMap equality compares contents, so this fresh map equals one added to editlist from
		// an earlier view of the same name and udid.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("udid", userid);
		if(is_easytalk == 1){
			holder.image_easytalk.setVisibility(View.VISIBLE);
		}else{
			holder.image_easytalk.setVisibility(View.INVISIBLE);
		}
		// a rebuilt row shows the tick of an entry already picked
		holder.is_favorite.setVisibility(Contacts.editlist.contains(map) ? View.VISIBLE : View.INVISIBLE);
		holder.name.setText(name);
		SORT_KEY = sort_key;
		// E.g. previous key "Adam" gives A and current "Bella" gives B, so header B shows; two A
		// keys hide it.
		String currentStr = new GetAlphas().getAlpha(SORT_KEY);
		String previousStr = new GetAlphas().getAlpha(SORT_KEY_PRE);
		if(position == 0 || !previousStr.equals(currentStr)){
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		}else{
			holder.alpha.setVisibility(View.GONE);
		}
		// The task is never handed to a Timer; cancel() only marks it cancelled.
		TimerTask task = new TimerTask(){

	        @Override
	        public void run() {
	            activity.runOnUiThread(new Runnable(){

	                @Override
	                public void run() {
	                	loadPhonePhoto(holder.image_photo, bmp);
	                    cancel();
	                }
	            });
	        }
	    };
	    
	    // Runs on the calling thread, so the photo is set through activity.runOnUiThread right
	    // away.
	    task.run();
	    
	    view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Contacts.add_display){
					// remove() matches by map contents, i.e. name and udid.
					if(holder.is_favorite.getVisibility() == View.INVISIBLE){
						holder.is_favorite.setVisibility(View.VISIBLE);
						Contacts.editlist.add(map);
					}else{
						holder.is_favorite.setVisibility(View.INVISIBLE);
						Contacts.editlist.remove(map);
					}
					
				}
			}
	    	
	    });

		return view;

	}
	@Override
	public int getPositionForSection(int section) {
		String key = null;
		// Sections 0 and 1 map directly, while section n ≥ 2 reads sections[n-2]; the answer is the
		// first row with that row's letter.
		if(section -2 >= 0){
			// E.g. section 3 reads sections[1], the letter of row 1.
			key = sections[section-2];
		}else {
			key = sections[section];
		}
		return alphaIndexer.get(key);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every row reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	public class GetAlphas
	{
		/**
		 * Blank, null or digit-first strings give "#", a leading ASCII letter is uppercased ("
		 * zoe" gives "Z"), and any other first character is returned as it is.
		 */
		public String getAlpha(String str)
		{
			String firstch = null;
			
			if (str == null || str.trim().length()==0)
			{
				return "#";
			}
			else
			{
				firstch =str.trim().substring(0, 1);
				Pattern patternLetter = Pattern.compile("^[A-Za-z]+$");
                Pattern patternNum = Pattern.compile("^[0-9]+$");
                if(patternLetter.matcher(firstch).matches()){
                    firstch = firstch.toUpperCase();
                }else if(patternNum.matcher(firstch).matches()){
                	firstch = "#";
                }
				
				return firstch;
			}
		}
	}
	
	/**
	 * Stored as the row's tag, but getView builds a new one each time rather than reading the tag
	 * back.
	 */
	public final class ViewHolder {
		public TextView alpha;
		public TextView name;
		public TextView is_favorite;
		public ImageView image_photo;
		public ImageView image_easytalk;
	}
	
	/**
	 * A null blob leaves the inflated image as it is; BitmapFactory returns null for bytes it
	 * can't decode, which clears the view.
	 */
	private void loadPhonePhoto(ImageView imagePhoto, byte[] bmp) {
		
		if(bmp != null){
			ByteArrayInputStream in = new ByteArrayInputStream(bmp);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			imagePhoto.setImageBitmap(bitmap);
		}
	}

}
