/*
 * Lists the strings of a caller-supplied list, inflating one layout per item with the string
 * placed in its tv_easytalk text view. Item ids are simply the positions.
 */
package com.dalnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnodex.easytalk.R;

import java.util.List;

public class ContactsClickAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	private int layoutId;
	List<String> column;
	private TextView textView = null;

	/**
	 * @param mContext
	 *            : reference of the Activity
	 * @param layoutId
	 *            : layout inflated for each item
	 */
	public ContactsClickAdapter(Context mContext,int layoutId, List<String> column) {
		mInflater = LayoutInflater.from(mContext);
		this.layoutId = layoutId;
		this.column = column;
	}

	public int getCount() {
		return column.size();
	}

	public Object getItem(int position) {
		return column.get(position);

	}

	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh view with no parent on every call, ignoring convertView.
		View view = mInflater.inflate(layoutId, null);
		textView = (TextView) view.findViewById(R.id.tv_easytalk);
		textView.setText(column.get(position));
		return view;
	}

}
