/*
 * Shows each card row from a cursor with its id, name and access text, and connects delete, edit
 * and row taps to the Settings activity through its static settingsActivity reference. newView
 * fills the freshly inflated row; bindView fills it again and attaches the listeners. Both read
 * columns 0, 1 and 2. The listeners take the card id from the row's visible id text rather than
 * from the cursor, which may be on another row by the time a click arrives.
 */
package com.dalnodex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.R;
import com.dalnodex.easytalk.Settings;

public class CardsAdapter extends SimpleCursorAdapter {
	
	private static final String TAG = "CardsAdapter";

	private LayoutInflater inflater;
	
	View view;
	
	 TextView card_id;
	 TextView card_name;
	 TextView card_access;
	
	 ImageView card_photo;
	 ImageView delete_card;
	 Button card_edit;
	
	 private int resId=0;
     
	private Context context;
	private int layout;

    public CardsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
            this.layout=layout;
    }
    
    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {




		// CursorAdapter has already moved its cursor to the row being created, and the cursor
		// argument is that same object, so these reads belong to this row.
		Cursor c=this.getCursor();
		
		LayoutInflater inflater = LayoutInflater.from(context);


		View v = inflater.inflate(layout, parent, false); 
		String id = c.getString(0);
		String name = c.getString(1);
		String access = c.getString(2);

		delete_card = (ImageView) v.findViewById(R.id.delete_card);
		card_photo = (ImageView) v.findViewById(R.id.card_photo);

		
		// The delete icon is made visible on every row, whatever the layout's default is.
		delete_card.setVisibility(View.VISIBLE);

		card_edit = (Button) v.findViewById(R.id.button_card_edit);
		
		
		card_id = (TextView) v.findViewById(R.id.card_row_id);
		if (card_id != null)
			card_id.setText(id);

		card_name = (TextView) v.findViewById(R.id.card_row_name);
		if (card_name != null)
			card_name.setText(name);
		
		card_access = (TextView) v.findViewById(R.id.card_row_access);
		if (card_access != null)
			card_access.setText(access);

		return v;

	}
	
 	/**
 	 * Shows this row's id, name and access, then wires listeners. Each one reads the card id back
 	 * from the card_row_id text at click time, so that text must stay a decimal integer.
 	 */
 	@Override
    public void bindView(View v, Context context, Cursor c) {  
 		view = v;
		card_id = (TextView) view.findViewById(R.id.card_row_id);
		card_name = (TextView) view.findViewById(R.id.card_row_name);
		card_access = (TextView) view.findViewById(R.id.card_row_access);
		card_id.setText(c.getString(0));
		card_name.setText(c.getString(1));
		card_access.setText(c.getString(2));



		delete_card = (ImageView) view.findViewById(R.id.delete_card);
		card_photo = (ImageView) view.findViewById(R.id.card_photo);
		card_edit = (Button) v.findViewById(R.id.button_card_edit);
		
		delete_card.setVisibility(View.VISIBLE);

		delete_card.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete and edit look up the id in the button's direct parent, so the id text
				// view must sit in the same container as these buttons.
				View parent = (ViewGroup) v.getParent();
				card_id = (TextView) parent.findViewById(R.id.card_row_id);
				int _id = Integer.parseInt(card_id.getText().toString());			
				((Settings) Settings.settingsActivity).deleteOneCard(_id);
			}	

		});
		
		card_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View parent = (ViewGroup) v.getParent();
				card_id = (TextView) parent.findViewById(R.id.card_row_id);
				int _id = Integer.parseInt(card_id.getText().toString());			
				((Settings) Settings.settingsActivity).editCard(_id);
			}	

		});
		

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the row itself searches the whole row view for the id text.
				card_id = (TextView) v.findViewById(R.id.card_row_id);
				int _id = Integer.parseInt(card_id.getText().toString());
				((Settings) Settings.settingsActivity).showCardDetail(_id);
			}
		});
		
		
		

	}
	
    	

	/**
	 * Left empty, so the list does not requery itself when the cursor's data changes.
	 */
	@Override
	protected void onContentChanged() {
		

	}
	
	

}
