/*
 * Shows a searchable list of countries and returns the one the user taps to the activity that
 * started it. onCreate builds the whole screen in code: a title bar with a back button, an
 * inflated search box, and a ListView fed by a SimpleCursorAdapter over a DatabaseManager query.
 * The field c holds the cursor the list currently shows. The text watcher replaces it on every
 * edit, and the click listener reads the tapped row from it. A tap returns the country's code and
 * name as CODE and NAME extras with RESULT_OK, while the back button finishes without a result.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class CountryCode extends Activity{
	
	/**
	 * The adapter and the click handler look columns up by these names, so they must match the
	 * country table's column names in DatabaseHelper.
	 */
	private static final String COUNTRY_CODE = "country_code";
	private static final String COUNTRY_NAME = "country_name";
	private static final String TAG = "CountryCode";
	/**
	 * Rebuilt together with c on each search edit, and only the newest instance is attached to the
	 * list.
	 */
	private SimpleCursorAdapter adapter;
	private Cursor c;
	/**
	 * Opened in onCreate, then closed and nulled in onDestroy.
	 */
	private DatabaseManager manager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "CountryCode: layoutDetails()");
		LinearLayout rootlayout = getLinearLayout();
		
		rootlayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
		
		FrameLayout title = getTitleFrameLayout();
		FrameLayout.LayoutParams titlelp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		// These heights are in pixels: the title bar is 45 px tall and the 35 px back button fits
		// inside it.
		titlelp.height = 45;
		Button backsettings = getBackButton();
		FrameLayout.LayoutParams backbutton = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		backbutton.height = 35;
		backbutton.leftMargin = 10;
		backbutton.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		TextView country_text = getTextView();
		FrameLayout.LayoutParams titletextlp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		titletextlp.gravity = Gravity.CENTER;
		title.addView(backsettings,backbutton);
		title.addView(country_text,titletextlp);
		
		LayoutInflater inflater = getLayoutInflater();
		View search_view = inflater.inflate(R.layout.searchedit, null);
		LinearLayout.LayoutParams searchlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		manager = new DatabaseManager(this);
		// The first query uses an empty filter, which is the same argument the watcher passes once
		// the search text is deleted.
		c = manager.queryCountryItems("");
		
	    // Fills R.id.country_code and R.id.country_name in each R.layout.country row.
	    // SimpleCursorAdapter requires c to include a column named _id.
	    adapter = new SimpleCursorAdapter(this,R.layout.country,c,new String[]{COUNTRY_CODE,COUNTRY_NAME},new int[]{R.id.country_code,R.id.country_name});
		
		final ListView listView = new ListView(this);
		// A transparent cache colour hint stops the list from painting a solid colour over the
		// background drawable while it scrolls.
		listView.setCacheColorHint(this.getResources().getColor(R.color.transparent));
		LinearLayout.LayoutParams listlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		rootlayout.addView(title,titlelp);
		rootlayout.addView(search_view,searchlp);
		rootlayout.addView(listView,listlp);
		
		setContentView(rootlayout);
		listView.setAdapter(adapter);
		OnItemClickListener listener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            	// position indexes rows of the adapter's cursor, which is the current c because
            	// the watcher reassigns both together. Moving c to that row makes the two
            	// getString calls read the tapped country.
            	c.moveToPosition(position);
            	String code = c.getString(c.getColumnIndex(COUNTRY_CODE));
            	String name = c.getString(c.getColumnIndex(COUNTRY_NAME));
            	c.close();
            	
            	Intent intent = new Intent();
            	intent.putExtra("CODE", code);
            	intent.putExtra("NAME", name);
            	// The caller receives these extras in onActivityResult along with RESULT_OK.
            	setResult(Activity.RESULT_OK, intent);
            	CountryCode.this.finish();
            }
		};
		listView.setOnItemClickListener(listener);
		
		final EditText search = (EditText)search_view.findViewById(R.id.search_text);
		TextWatcher watch = new TextWatcher(){
			
			// Each change re-queries with the whole field text and installs a new adapter. c must
			// be reassigned here too, or clicks would read rows from an older result; the older
			// result is closed first.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
				final String search_str = search.getText().toString();
				c.close();
				c = manager.queryCountryItems(search_str);
				adapter = new SimpleCursorAdapter(CountryCode.this,R.layout.country,c,new String[]{COUNTRY_CODE,COUNTRY_NAME},new int[]{R.id.country_code,R.id.country_name});
				listView.setAdapter(adapter);				
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void afterTextChanged(Editable s) {
			}
			
		};
		search.addTextChangedListener(watch);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(manager != null){
			manager.close();
			manager = null;
		}
		// Closes whichever cursor c holds last: the initial query's, or the one from the latest
		// search.
		c.close();
	}
	
	private LinearLayout getLinearLayout(){
			LinearLayout rootlayout = new LinearLayout(this);
			rootlayout.setOrientation(LinearLayout.VERTICAL);
			rootlayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgpic_view));
			return rootlayout;
		}
	private FrameLayout getTitleFrameLayout(){
			FrameLayout framelayout = new FrameLayout(this);
			framelayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_background));
			return framelayout;
		}
	private Button getBackButton(){
			Button backsettings = new Button(this);
			backsettings.setText(getResources().getString(R.string.Verify));
			backsettings.setTextColor(Color.WHITE);
			backsettings.setGravity(Gravity.CENTER);
			backsettings.setBackgroundDrawable(getResources().getDrawable(R.xml.back));
			OnClickListener listener = new OnClickListener(){
				public void onClick(View v) {
						// Finishing without setResult leaves the caller with RESULT_CANCELED and
						// no extras.
						finish();
					}	
			};
			backsettings.setOnClickListener(listener);
			return backsettings;
		}
	private TextView getTextView(){
			TextView text = new TextView(this);
			text.setTextColor(Color.WHITE);
			text.setTextSize(20);
			text.setText(getResources().getString(R.string.country));
			text.setGravity(Gravity.CENTER);
			return text;
		}
}
