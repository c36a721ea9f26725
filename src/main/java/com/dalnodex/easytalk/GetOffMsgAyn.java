package com.dalnodex.easytalk;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.dalnodex.easytalk.packets.GetLastMessageID;
import com.dalnodex.easytalk.packets.GetNewMsgSender;
import com.dalnodex.easytalk.packets.GetOfflineMessage;
import com.dalnodex.easytalk.packets.GetOfflinePeerResp;

import java.util.ArrayList;

/**
 * Fetches offline messages and peer responses from the server and resends
 * outgoing messages that have no server response yet.
 */

public class GetOffMsgAyn  extends AsyncTask<Object, Object, Object>{
	public static final String TAG="GetOffMsgAyn";
	/**
	 * Static, so every instance shares the id read by the most recent doInBackground.
	 */
	private static String localid=null;
	/*
	 * the user of peer for list by local user id
	 */
	private String[] offMsgSenderIds;
	
	/**
	 * @see index of the sender in offMsgSenderIds that is currently being processed;
	 * it is advanced by one before each sender is handled.
	 */
	private int offMsgSenderIdIndex = -1;
	/**
	 * Reset to 0 for each sender. If that sender's reply never comes, the comparison runs against
	 * 0.
	 */
	private long lastMsgId = 0;
	/**
	 * @see define  twenty four hour in seconds
	 */
	private final int TWENTY_FOUR_HOUR_IN_SECONDS = 24*3600;
	private final int MAX_OUTGOING_MSG_RETRY = 5;
	
	/**
	 * @see retryMsgs is used to store the local send message when the loacl message does not has the response from peer user ,
	 * local user can try the send the message again. 
	 */
	private ArrayList<RetryMsg> retryMsgs = new ArrayList<RetryMsg>();

	public GetOffMsgAyn()
	{
		
	}
	
	/**
	 * @see reads the local account id and starts requesting the offline message senders.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		
		// Reads from the "REG_STORE" preferences. A missing "accountid" gives an empty string, not
		// null.
		SharedPreferences preferences = StartService.context.getSharedPreferences(
	            "REG_STORE", 0);
		  
		localid = preferences.getString("accountid", "");
		Log.v(TAG,"GetOffMsgAyn preferences.getString(accountid) = "+localid);
		
		if (localid==null)
		{
		return	false;
		}
		
		initOfflineMsg();
		
		return true;
	}
	
	/**
	 * Resets the sender walk, then asks for the sender list. The chain continues only when
	 * getSenderListFromPeer receives the reply.
	 */
	private synchronized void initOfflineMsg()
	{
		Log.v(TAG, "GetOffMsgAyn: initOfflineMsg()");
		offMsgSenderIds = null;
		offMsgSenderIdIndex = -1;
		
		{
			Log.v(TAG, "GetOffMsgAyn: myLocalID=" + localid);
			GetNewMsgSender.GetSenderList(localid);  // need be check after the net is ok
		}
	}
	
	public void getSenderListFromPeer(Message pkt)
	{
		// A null array ends the whole run here: neither the peer-response step nor the resend step
		// happens. An empty array goes straight to the peer-response step.
		offMsgSenderIds = pkt.getData().getStringArray("senders");
		offMsgSenderIdIndex = -1;
		
		if(offMsgSenderIds != null)
			Log.v(TAG, "GetOffMsgAyn: getSenderListFromPeer senders.length = " + offMsgSenderIds.length + "++++++++++++++++++++++++");
		
		if(offMsgSenderIds == null) {
			return;
		} else if(offMsgSenderIds.length < 1) {
			Log.v(TAG, "GetOffMsgAyn: getSenderListFromPeer(), sender list is empty");
			Log.v(TAG, "GetOffMsgAyn: getSenderListFromPeer(), sender list length = " + offMsgSenderIds.length);
		}
		
		requestLastMsgIdFromPeer();
	}
		
	/**
	 * @see get rid=offMsgSenderIds[offMsgSenderIdIndex];
	 */
	private void requestLastMsgIdFromPeer() {

		//Because before we connect,the value of offMsgSenderIdIndex is -1 ,then plus 1 it is 0.
		offMsgSenderIdIndex ++;
		Log.v("just for test offMsgSenderIdIndex = ", ""+offMsgSenderIdIndex);
		lastMsgId = 0;

		if(offMsgSenderIds!=null)
		{
		if(offMsgSenderIdIndex >= offMsgSenderIds.length)
		{
			Log.v(TAG, "GetOffMsgAyn: requestLastMsgIdFromPeer(), finished senders.length = " + offMsgSenderIds.length);
			requestOffPeerResponse();
		}
		else
		{
			String rid = offMsgSenderIds[offMsgSenderIdIndex];
			Log.v(TAG, "GetOffMsgAyn: requestLastMsgIdFromPeer(), rid = " + rid);
			// Request the last message id from peer
			GetLastMessageID.GetLastMsgId(localid, rid);
		}
		}
	
	}

	/**
	 * Reply to GetLastMsgId for the sender at offMsgSenderIdIndex. It must arrive before the walk
	 * moves on.
	 */
	public void getLastMsgIdFromPeer(Message pkt) {
		
		lastMsgId = pkt.getData().getLong("msgid");
		
		Log.v(TAG, "GetOffMsgAyn: getLastMsgIdFromPeer(), lastMsgId = " + lastMsgId);

		requestOffMsgFromPeer(); 
	}
	
	
	public void requestOffMsgFromPeer() {
		// db read get last message ID id and check with peer server . try to grab the
		// missing messages from the peer server
		if(offMsgSenderIds == null)
		{
			return;
		}
		
		// Past the end of the list, this hands over to requestLastMsgIdFromPeer, which starts the
		// peer-response step.
		if(offMsgSenderIdIndex >= offMsgSenderIds.length)
			requestLastMsgIdFromPeer();
		else
		{
			String rid = offMsgSenderIds[offMsgSenderIdIndex];
			
			DatabaseManager  mdbm;
			// Uses the launcher activity as the database context when it exists, otherwise the
			// service context.
			if (Luncher.luncherActivity==null){
			mdbm = new DatabaseManager(StartService.context);
			}else
			{
			mdbm = new DatabaseManager(Luncher.luncherActivity);
			}
			
			long localLastMsgId = mdbm.getLastMessageDetailID(rid);
			
			// Example: local last id 100 and server last id 120 trigger a fetch. Equal or higher
			// local ids skip this sender.
			if(localLastMsgId < lastMsgId) {
				Log.v("requestOffMsgFromPeer()", "There are some offline messages.");
				GetOfflineMessage.GetMessages(50, (int)lastMsgId, (int)localLastMsgId,localid, rid);
				Log.v("move to next sender", "just for test");
				// Moves to the next sender without waiting for the fetched messages. Only
				// GetLastMsgId replies pace the walk.
				requestLastMsgIdFromPeer();
			} else {
				requestLastMsgIdFromPeer();
			}
			
			mdbm.close();
			
		}
	}

	
	// Get outstanding peer response
	public void requestOffPeerResponse() {
		
		Log.v("just for test", "requestOffPeerResponse()");
		// Seconds since the epoch. Example: ts 1,000,086,400 gives a cutoff of 1,000,000,000, so
		// only rows from the last 24 hours count.
		int ts = (int) (System.currentTimeMillis() / 1000); 
		String[] clms = {"remoteid", "messageid"};
		
		DatabaseManager  mdbm;
		if (Luncher.luncherActivity==null){
		mdbm = new DatabaseManager(StartService.context);
		}else
		{
		mdbm = new DatabaseManager(Luncher.luncherActivity);
		}
		
		//get lowest row ids which no peer response from local DB
		Cursor	myCur = mdbm.getLowestRowIdsLackPeerResponse(ts - TWENTY_FOUR_HOUR_IN_SECONDS);  
		
		// Resend un-sent or un-confirmed message
		if (myCur != null && (myCur.getCount() > 0)) {
			
			// If there is messages to send offline
			int num = myCur.getCount();
			Log.v(TAG, "GetOffMsgAyn: num = " + num);
			
			// Sized by the outer cursor count. A row whose detail lookup fails leaves its slot at
			// the end null (rids) or 0 (msgids).
			String[] rids = new String[num];
			int[] msgids = new int[num];
			int cnt = 0;
			while (myCur.moveToNext()) {
				int rowId = myCur.getInt(0);

				Cursor c = mdbm.getMessageDetailById(clms, rowId);
				if (c != null && (c.getCount() > 0)) {
					c.moveToFirst();
					String rid = c.getString(0);
					int msgid = c.getInt(1);
					
					rids[cnt] = rid;
					msgids[cnt] = msgid;
					cnt++;
				}
				else
				{
					Log.v(TAG, "GetOffMsgAyn: requestOffPeerResponse(), something wrong");
				}
				
				if(c != null)
					c.close();
			}
			
			if(myCur != null)
				myCur.close();
			mdbm.close();
			Log.v("requestOffPeerResponse() rids.length = ", ""+rids.length);
			GetOfflinePeerResp.GetMsgPeerReponseOffline(rids, msgids);
		}
		else
		{
			if(myCur != null)
				myCur.close();
			mdbm.close();
			Log.v(TAG, "GetOffMsgAyn: requestOffPeerResponse(), no outstanding peer response");
			offPeerResponseFinished();
		}
	}
	
	public void getOffPeerRespFromPeer(Message pkt)
	{
		Log.v(TAG, "GetOffMsgAyn: getOffPeerRespFromPeer()");
		
		String[] rids = pkt.getData().getStringArray("rids");
		int[] msgids = pkt.getData().getIntArray("msgids");
		
		// When the lengths differ, no row is updated, but the resend step still runs.
		if(rids.length == msgids.length)
		{
			
			DatabaseManager  mdbm;
			if (Luncher.luncherActivity==null){
			mdbm = new DatabaseManager(StartService.context);
			}else
			{
			mdbm = new DatabaseManager(Luncher.luncherActivity);
			}
			
			Log.v("getOffPeerRespFromPeer rids.length = ", ""+rids.length);
			for(int i = 0; i < rids.length; i++)
			{
				String rid = rids[i];
				long msgid = msgids[i];
				mdbm.updateMessageDetailsWithPeerResponse(rid, msgid);
			}
			
			if(mdbm != null)
				mdbm.close();
			offPeerResponseFinished();
		}
		else
		{
			offPeerResponseFinished();
		}
		
	}
	
	public void offPeerResponseFinished() {
		Log.v(TAG, "GetOffMsgAyn: offPeerResonseFinished()");
		int ts = (int) (System.currentTimeMillis() / 1000); 
		Cursor myCur=null;
		// Cleared first, so only rows found in this pass are resent.
		retryMsgs.clear();
		
		String[] clms = {"remoteid", "messageid", "message", "type"};
		
		DatabaseManager  mdbm;
		if (Luncher.luncherActivity==null){
		mdbm = new DatabaseManager(StartService.context);
		}else
		{
		mdbm = new DatabaseManager(Luncher.luncherActivity);
		}
		
		myCur = mdbm.getRowIdsLackServerResponse(ts - TWENTY_FOUR_HOUR_IN_SECONDS);

		Log.v(TAG, "GetOffMsgAyn: myCur.getCount() = " + myCur.getCount());
		
		if(myCur != null && myCur.getCount() > 0)
		{
			RetryMsg rmsg = null;
			
			while(myCur.moveToNext())
			{
				int rowId = myCur.getInt(0);
				Cursor c = mdbm.getMessageDetailById(clms, rowId);
				Log.v(TAG, "GetOffMsgAyn: c.getCount() = " + c.getCount());
				
				if(c != null && c.getCount() > 0)
				{
					c.moveToFirst();
					
					String rid = c.getString(0);
					long msgid = c.getInt(1);
					String msg = c.getString(2);
					short msgtype = (short)c.getInt(3); //messagedetailstable.type
					int msgts =  (int) (System.currentTimeMillis() / 1000);
					
					Log.v(TAG, "GetOffMsgAyn: body = " + msg);
					
					// Use current timestamp
					rmsg = new RetryMsg(rid, msgtype, msgid, msgts, msg);
					retryMsgs.add(rmsg);
				}
				
				if(c != null)
					c.close();
			}
		}
		
		if(myCur != null)
			myCur.close();
		mdbm.close();
		//Populate the outgoing messages
		sendOutgoingMsg();
		
	}
	
	public void sendOutgoingMsg()
	{
		
		Log.v(TAG, "GetOffMsgAyn: sendOutgoingMsg()");
		
		DatabaseManager  mdbm;
		if (Luncher.luncherActivity==null){
		mdbm = new DatabaseManager(StartService.context);
		}else
		{
		mdbm = new DatabaseManager(Luncher.luncherActivity);
		}
		
		Log.v(TAG, "the out going messages number is "+retryMsgs.size());
		
		for(int i = 0; i < retryMsgs.size(); i++) //try sending all the outgoing messages
		{
			
			//resend the messages from the message details table which have no server response
			RetryMsg rmsg = retryMsgs.get(i);
						
			// Only type 0 messages, or bodies containing "&", are sent again. Others are printed
			// and dropped.
			if (rmsg.msgtype==DatabaseHelper.MSGDETAIL_TYPE_TXT || rmsg.body.indexOf("&")!=-1){
			com.dalnodex.easytalk.packets.Message.SendMsg(rmsg.rid, rmsg.msgtype, (int)rmsg.msgid, rmsg.ts, rmsg.body);
			}else{
			System.out.println("message type error");	
			}
			rmsg.retry++;
			if (rmsg.retry < MAX_OUTGOING_MSG_RETRY)
			  {
			   
			  }
			
			
		}
		
		// Cleared after one pass, so each message goes out at most once per run.
		retryMsgs.clear();
		
		mdbm.close();
	}
	
	/**
	 * One pending outgoing message. Its ts is the time it was re-queued, not its original send
	 * time.
	 */
	public class RetryMsg {
		public String rid;		//remote id, which is in messagedetailstable, not in addressbookraw contacts
		public short msgtype;
		public long msgid;
		public int ts;
		public String body;
		public int retry;		//how many times have it been tried
		
		public RetryMsg(String rid, short msgtype, long msgid, int ts, String body)
		{
			this.rid = rid;
			this.msgtype = msgtype;
			this.msgid = msgid;
			this.ts = ts;
			this.body = body;
			this.retry = 0;
		}
		
	}
	
}
