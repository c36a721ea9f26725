/*
 * Renders one contact database row as a chat-style bubble that lists every stored field as a small
 * HTML line. newView inflates the adapter's layout and bindView reuses a supplied view; both pass
 * a cursor already positioned on a row to generateView, which reads the columns by name, builds
 * the text and picks the bubble side. The integer in column 13 chooses between a left photo with a
 * left background and a right photo with a right background. onContentChanged has an empty body,
 * so cursor content-change notifications trigger nothing here.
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

public class ContactsDetailAdapter extends SimpleCursorAdapter {
    private LayoutInflater inflater;
    /**
     * layout is the resource id that newView inflates for each new row.
     */
    private int layout, resId = 0, cntid = 0;
    private Context context;
    private static final String TAG = "ContactsDetailAdapter";

    /**
     * These view fields are reassigned on every generateView call, so they always point at the
     * children of the row bound most recently.
     */
    TextView cntd_content;
    ImageView cntd_l_photo;
    ImageView cntd_r_photo;
    LinearLayout cntd_container;
    
    View view;

    /**
     * from and to go to the superclass, but generateView fills the row views itself; msgid is kept
     * in cntid.
     */
    public ContactsDetailAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int msgid) {
        super(context, layout, c, from, to);
        this.context = context;
        this.layout = layout;
        cntid = msgid;
    }
    
    public View generateView(Cursor c, View v){
        // The cursor must carry every column read below, and each one is read as a string whatever
        // its stored type.
        String cID = c.getString(c.getColumnIndex("_id"));
        Log.v(TAG, "ContactsDetailAdapter: generateView(), cID = " + cID);
        
        String cUserID = c.getString(c.getColumnIndex("userid"));
        String cAccountName = c.getString(c.getColumnIndex("accountname"));
        String cFirstName = c.getString(c.getColumnIndex("firstname"));
        String cLastName = c.getString(c.getColumnIndex("lastname"));
        String cUpdateTime = c.getString(c.getColumnIndex("updatetime"));
        String cPhotoUrl = c.getString(c.getColumnIndex("userphotourl"));
        String cIsFavorite = c.getString(c.getColumnIndex("isfavorite"));
        String cIsEasyTalkUser = c.getString(c.getColumnIndex("iseasytalkuser"));
        String cTimeZone = c.getString(c.getColumnIndex("timezone"));
        String cAccountType = c.getString(c.getColumnIndex("type"));
        String cEmailOrPhone = c.getString(c.getColumnIndex("emailorphone"));
        
        // unescape doubled quotes stored in the database
        if(cAccountName != null && (cAccountName.contains("\"\"") || cAccountName.contains("''")) ){
        	// For example O''Brien becomes O'Brien, and a doubled double quote becomes a single
        	// one; the contains check only skips the replace when there is nothing to undo.
        	cAccountName = cAccountName.replaceAll("\"\"", "\"").replaceAll("''", "'");
        }

        cntd_l_photo = (ImageView) v.findViewById(R.id.msgd_l_photo);
        cntd_r_photo = (ImageView) v.findViewById(R.id.msgd_r_photo);

        cntd_content = (TextView) v.findViewById(R.id.msgd_content);
        cntd_container = (LinearLayout) v.findViewById(R.id.msgd_content_container);

        // A null column prints as the text null, because Java string concatenation turns null into
        // "null".
        String msg = "<span><small>User ID: "+cUserID+"</small><span><br>";
        msg += "<span><small>Account Name: "+cAccountName+"</small><span><br>";
        msg += "<span><small>First Name: "+cFirstName+"</small><span><br>";
        msg += "<span><small>Last Name: "+cLastName+"</small><span><br>";
        msg += "<span><small>Update Time: "+cUpdateTime+"</small><span><br>";
        msg += "<span><small>Photo URL: "+cPhotoUrl+"</small><span><br>";
        msg += "<span><small>Is Favorite: "+cIsFavorite+"</small><span><br>";
        msg += "<span><small>Is EasyTalk User: "+cIsEasyTalkUser+"</small><span><br>";
        msg += "<span><small>Time Zone: "+cTimeZone+"</small><span><br>";
        msg += "<span><small>Account Type: "+cAccountType+"</small><span><br>";
        msg += "<span><small>Email Or Phone: "+cEmailOrPhone+"</small><span><br>";

        //get the layout parmars
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) cntd_container.getLayoutParams();
        // column 13 selects which side the bubble is drawn on
        int type = c.getInt(13);

        // A value of 0 means the left side; any other value means the right side.
        if(type == 0) {
        	cntd_l_photo.setVisibility(View.VISIBLE);
        	cntd_r_photo.setVisibility(View.GONE);
        	
        	params.addRule(RelativeLayout.RIGHT_OF, R.id.msgd_l_photo);
        	// An anchor of 0 clears the opposite rule; rows are recycled, so a rule left by a
        	// previous row would otherwise pin the bubble to both photos.
        	params.addRule(RelativeLayout.LEFT_OF, 0);
        	cntd_container.setLayoutParams(params);
        }else {
        	cntd_r_photo.setVisibility(View.VISIBLE);
        	cntd_l_photo.setVisibility(View.GONE);
        	
        	params.addRule(RelativeLayout.LEFT_OF, R.id.msgd_r_photo);
        	params.addRule(RelativeLayout.RIGHT_OF, 0);
        	cntd_container.setLayoutParams(params);
        }

        // Only the text view is null-checked; the container has already been used above.
        if (cntd_content != null) {
        	if(type == 0) {
        		cntd_container.setBackgroundResource(R.drawable.chat_left);
        		cntd_content.setText(Html.fromHtml(msg));
        	}else{
        		cntd_container.setBackgroundResource(R.drawable.chat_right);
        		cntd_content.setText(Html.fromHtml(msg));
        	}
        }
        
        // Returns the same view it was given, now filled.
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(this.layout, parent, false);

        // The view is filled here already, and CursorAdapter normally calls bindView on it
        // afterwards as well.
        return generateView(cursor,view);
    }
    
    @Override
     public void bindView(View v, Context context, Cursor c) {
        // Keeps the last bound row in the view field.
        this.view = v;
        generateView(c, v);
    }

	@Override
	protected void onContentChanged() {
	}
}
