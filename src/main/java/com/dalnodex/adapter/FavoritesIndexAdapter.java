/*
 * Lists index labels for the contacts screen. Tapping one gives it a highlight background and has
 * the Contacts activity jump its list via changeHeadersPosition with the tapped position and
 * label. After HIGHLIGHT_DELAY milliseconds, notifyDataSetChanged rebuilds the rows, and because
 * getView always inflates afresh, the highlight disappears.
 */
package com.dalnodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.Contacts;
import com.dalnodex.easytalk.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FavoritesIndexAdapter extends ArrayAdapter<String>{
	private LayoutInflater inflater;
	private Context context;
	private List<String> data;
	private int layoutId;
	private Activity activity;
	private TimerTask task;  
    private Timer timer;   
    /**
     * Milliseconds before the rebuild that clears the highlight.
     */
    private long HIGHLIGHT_DELAY = 200;
	
	

	public FavoritesIndexAdapter(Activity activity, Context context, int layoutId,List<String> data) {
		super(context, layoutId, data);
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
		this.layoutId = layoutId;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public String getItem(int position) {
		return data.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View localView;
		localView = inflater.inflate(layoutId, parent, false);
        final TextView textView = (TextView) localView.findViewById(R.id.indexitem);

        final String indexName = data.get(position);
        textView.setText(data.get(position));
        textView.setTextColor(R.color.lightslategrey);
        textView.setTextSize(12);
        textView.setOnClickListener(new View.OnClickListener() {

        	
			@Override
			public void onClick(View v) {
				 
				textView.setBackgroundResource(R.xml.colorchanges);
				// The Handler binds to the looper of the thread handling the click, so the rebuild
				// runs on that thread.
				new Handler().postDelayed(new Runnable(){ 
			            public void run() { 
			                notifyDataSetChanged();
			            } 
			            }, HIGHLIGHT_DELAY);
				((Contacts) Contacts.contactsActivity).changeHeadersPosition(position,indexName);
			}
        	
        });
        
        return localView;
	}

}
