/*
 * Provides the HTTP helpers for a chat client, plus an AsyncTask that uploads or downloads one
 * message attachment. The static request methods build a query string from URL-encoded map values
 * and open an HttpURLConnection. They read the whole body through readInputStream and return it as
 * a string, usually an empty string on any status other than 200. A task instance stores its
 * request data in the constructor, and doInBackground runs HttpPostFile or HttpGetFile on a worker
 * thread. Each transfer reports its outcome as a status in a Bundle posted to Luncher.cbHandler,
 * and doCancel sets a flag that both transfer loops poll between chunks.
 */
package com.dalnodex.easytalk;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rallanex.asip.general.general;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest extends AsyncTask<Object,Object,Object>
{
	public static final String TAG = "HttpRequest";
	/**
	 * IsPost picks upload or download in doInBackground. IsCancel is written by doCancel from
	 * another thread and read by the transfer loops inside synchronized(this) and again after
	 * those loops.
	 */
	private boolean IsPost,IsCancel;
	/**
	 * type is narrowed to short and lmid to int when the upload result is sent through SendMsg;
	 * rid tags every status bundle and the sent message.
	 */
	private int type;
	private String strUrl,fileName,enc,rid;
	private long lmid;
	/**
	 * These query parameters are appended to strUrl by both HttpPostFile and HttpGetFile.
	 */
	private Map<String, String> param;

    /*HTTP GET REQUEST
	 * @param path  request URL
	 * @param params    user's info
	 * @return  response body on HTTP 200, otherwise empty string*/
	public static String sendGetRequest(String path, Map<String, String> params, String enc) throws Exception{
		// The response stays empty unless the server answers 200, so a caller cannot tell an error
		// status from an empty body.
		String response = "";
		StringBuilder sb = new StringBuilder(path);
		sb.append('?');
		// Values are URL-encoded with enc but keys are appended raw, and each pair ends with '&';
		// with UTF-8, {a:"x y"} gives path?a=x+y&.
		for(Map.Entry<String, String> entry : params.entrySet()){
			sb.append(entry.getKey()).append('=')
			.append(URLEncoder.encode(entry.getValue(), enc)) .append('&');
		}		
		// This removes the trailing '&'; with an empty map it removes the '?' instead, so the bare
		// path is requested.
		sb.deleteCharAt(sb.length() - 1);
		Log.i("http request",sb.toString());
		URL url = new URL(sb.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5*1000);
		if(conn.getResponseCode() == 200){
			InputStream inputStream = conn.getInputStream();
			byte[] info = HttpRequest.readInputStream(inputStream);
			// The bytes are decoded with the platform default charset, not with enc.
			response = new String(info);
            Log.v("GET HTTP REQUEST: response = ", response);
			conn.disconnect();
		}else{
			conn.disconnect();
		}
		return response;
	}
	
	/*HTTPS GET REQUEST
	 * @param path  CONNECTED URL
	 * @param params    user's info
	 * @return  response body on HTTP 200, otherwise empty string
	 * */
	public static String sendHttpsRequest(String path, Map<String, String> params, String enc)throws Exception{
		String response = "";		
		StringBuilder sb = new StringBuilder(path);
		sb.append('?');
		for(Map.Entry<String, String> entry : params.entrySet()){
			sb.append(entry.getKey()).append('=')
			.append(URLEncoder.encode(entry.getValue(), enc)) .append('&');
		}		
		sb.deleteCharAt(sb.length() - 1);
		Log.i("http request",sb.toString());		
		URL url = new URL(sb.toString());		
		// Only https URLs are fetched; for any other protocol the method returns an empty string
		// without connecting.
		if (url.getProtocol().toLowerCase().equals("https")){
			HttpURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5*1000);
			if(conn.getResponseCode() == 200){
				InputStream inputStream = conn.getInputStream();
				byte[] info = HttpRequest.readInputStream(inputStream);
				response = new String(info);
				Log.v("SSL HTTPS REQUEST: ", response);
				conn.disconnect();
			}else{
				conn.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * The POST body is written exactly as given, without encoding. arrs holds the contact lids
	 * being queried and is changed in place: on a 200 reply, retrieveEasytalkUser removes every
	 * lid the server reports.
	 */
	public static String sendHttpsPostRequest(String path, String params, ArrayList<Integer>arrs, String enc)throws Exception{
		Log.v("HttpRequest", "sendHttpsPostRequest");
		Log.v("HttpRequest", "arrs.size() = " + arrs.size());
		String response = "";		
		URL url = new URL(path);		
		if (url.getProtocol().toLowerCase().equals("https")){
			HttpURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			
			// setDoOutput must be set before getOutputStream, which opens the connection; flush
			// pushes the body out before getResponseCode reads the reply.
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(params);
			wr.flush();
			
			conn.setConnectTimeout(5*1000);
			if(conn.getResponseCode() == 200){
				InputStream inputStream = conn.getInputStream();
				byte[] info = HttpRequest.readInputStream(inputStream);
				response = new String(info);
				// retrieveEasytalkUser catches its own exceptions, so a malformed body is still
				// returned to the caller.
				retrieveEasytalkUser(response, arrs);
				Log.v("SSL HTTPS REQUEST: ", response);
			}
			conn.disconnect();
		}
		return response;
	}
	
	public static String reserveMediaProxy(String udid, String rid)throws Exception{
		String response = "";		
		// udid and rid are appended without URL encoding.
		StringBuilder sb = new StringBuilder("https://server.example/talksrv/ts_reserve_proxy.php?");
		sb.append("prd=" + general.product_type);
		sb.append("&udid=" + udid);
		sb.append("&rid=" + rid);
		Log.i("http request",sb.toString());		
		URL url = new URL(sb.toString());		
		if (url.getProtocol().toLowerCase().equals("https")){
			HttpURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5*1000);
			// No status check is made here, so an error status surfaces as an exception from
			// getInputStream, thrown to the caller.
			InputStream inputStream = conn.getInputStream();
			byte[] info = HttpRequest.readInputStream(inputStream);
			response = new String(info);
			Log.v("SSL HTTPS REQUEST: ", response);
			conn.disconnect();
		}
		return response;
	}
	
	/**
	 * Expects a body of the form {"data":[{"lid":..,"id":..}]}. Each listed lid is marked as a
	 * user with its server id and removed from arrs, and every lid left afterwards is marked as a
	 * non-user. Example: arrs [3,5,8] with only lid 5 in data marks 5 as a user and marks 3 and 8
	 * as non-users.
	 */
	private static void retrieveEasytalkUser(String response, ArrayList<Integer>arrs){
		// The shared contacts database is created lazily from Start.basecontext if no screen has
		// opened it yet.
		if(Contacts.db == null){
			Contacts.db = new FriendsDB(Start.basecontext);
		}
		Log.v("test","retrieveEasytalkUser response = " + response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray entries = jsonObject.getJSONArray("data");
			Log.v("test","retrieveEasytalkUser entries.length="+entries.length());
			for(int i = 0; i < entries.length(); i++){
				Log.e("test","retrieveEasytalkUser lid " + entries.getJSONObject(i).getString("lid").toString());
				int lid = Integer.parseInt(entries.getJSONObject(i).getString("lid").toString());
				String sid = entries.getJSONObject(i).getString("id").toString();
				Log.v("test","retrieveEasytalkUser mark lid = " + lid + " as easytalk user");
				// The Integer cast selects remove(Object), which removes by value rather than by
				// index.
				arrs.remove((Integer)lid);
				Log.v("HttpRequest", "arrs.size() = " + arrs.size());
				Contacts.db.markUserAsEasyTalkUser(lid, sid);
				Log.v("HttpRequest","retrieveEasytalkUser : markUserAsEasyTalkUser lid = " + lid);
			}
			//mark unEasyTalkUser
			for(int i = 0; i < arrs.size(); i++){
				int lid = arrs.get(i);
				Contacts.db.markUserAsUnEasyTalkUser(lid);
				Log.v("HttpRequest","retrieveEasytalkUser : markUserAsUnEasyTalkUser lid = " + lid);
			}
		} catch (Exception ex) {
			Log.v("HttpRequest","ex.printStackTrace()");
			ex.printStackTrace();
		}
	}
	
	/*read inputstream
	 * convert to bytes*/
	private static byte[] readInputStream(InputStream inStream) throws Exception{
		// Copies the stream in 1 KB chunks until read returns -1, then closes it, so the whole
		// body is held in memory.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while( (len = inStream.read(buffer)) != -1){
			outStream.write(buffer,0,len);
		}
		inStream.close();
		return outStream.toByteArray();
	}
	
	public HttpRequest(boolean IsPost,String strUrl,Map<String, String> params,String fileName,String enc,
			String rid, long lmid, int type,String timestamp)
	{   
		this.IsPost = IsPost;
		this.strUrl = strUrl;
		this.fileName = fileName; 
		this.enc = enc;
		this.param = params;
		this.rid = rid;
		this.lmid = lmid;
		this.type = type;
		// Each task starts uncancelled, so the transfer runs to the end unless doCancel is called.
		this.IsCancel = false;
	}
	
	public void HttpPostFile(String strUrl, Map<String, String> params,String fileName,String enc)
	{
		Log.v(TAG, "HttpPostFile()");
		// fName keeps the full name for the chat message, while fileName is cut to locate the
		// local file. For example, "abc%photo.jpg" reads photo.jpg but still sends
		// "abc%photo.jpg".
		String fName = fileName, objid = null;
		int count = 0, fileSize = 0;
		if(fileName.indexOf("%") !=-1)
		{
		    fileName = fileName.substring(fileName.lastIndexOf("%")+1);
		}
		// One message is posted per call, from the finally block. The status in the bundle ends as
		// POST_CANCEL, POST_FAIL or POST_SUCCEED, depending on which path the method takes.
		Message msg = new Message();	
		Bundle bundle = new Bundle();
		bundle.putInt("type", general.TYPE_MESSAGE_FILE_UPLOAD);
		bundle.putString("rid", this.rid);
        bundle.putLong("lmid", this.lmid);
        bundle.putBoolean("isCancel", false);
        bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_IN);
        msg.setData(bundle);
        bundle.remove("status");
		try
		{
		    StringBuilder sbPath = new StringBuilder(strUrl);
            sbPath.append('?');
            Log.v(TAG, "enc = " + enc);
            for(Map.Entry<String, String> entry : params.entrySet()){
                Log.v(TAG, "entry.getKey() = " + entry.getKey());
                Log.v(TAG, "entry.getValue() = " + entry.getValue());
                sbPath.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), enc)) .append('&');
            }       
            sbPath.deleteCharAt(sbPath.length() - 1);
            Log.v(TAG, "upload URL = " + sbPath.toString());	
            URL url = new URL(sbPath.toString().trim());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// With chunked streaming, the body is sent as it is written, so no Content-Length is
			// needed and the file is not buffered whole.
			conn.setChunkedStreamingMode(0);
			conn.setDoOutput(true);		
			conn.setDoInput(true);		
			conn.setConnectTimeout(10*1000);		
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
			conn.connect();		
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());              
            // The file is read from the EasyTalk folder on external storage; metadata travels in
            // the query string and the body holds only file data.
            if(!fileName.equals("") && !fileName.equals(null))
            {
                FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory()+File.separator
                                                        + "EasyTalk" + File.separator + fileName);             
                byte[] buffer = new byte[1024];
                Log.v(TAG, "fileName = " + fileName);
                // A name containing ".jpg" is decoded at a quarter of each dimension in RGB_565
                // and re-encoded as JPEG at quality 100 straight into the body. The copy loop
                // below tests for ".jpg" too, so it is skipped for images and cancellation is
                // never polled during an image upload.
                if(fileName.indexOf(".jpg") != -1){
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;   
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    opt.inSampleSize = 4;
                    Bitmap bm = BitmapFactory.decodeStream(fis, null, opt);
                    boolean isCompress = bm.compress(Bitmap.CompressFormat.JPEG, 100, dos);
                    Log.v(TAG, "isCompress = " + isCompress);
                }
                Log.v(TAG,"begin...");
                while(fileName.indexOf(".jpg") == -1 && (count = fis.read(buffer)) != -1)
                {
                	// Cancellation is checked once per 1 KB chunk. Once it is set, the catch block
                	// keeps POST_CANCEL, because it only writes POST_FAIL when IsCancel is false.
                	synchronized (this) {
            			if( this.IsCancel == true){
            				Log.v(TAG,"is canceled");
                    		bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_CANCEL);
            				dos.close();
        					fis.close();
        					conn.disconnect();
            				break; 
            			}
            		}
                    dos.write(buffer,0,count);
                    fileSize += count;
                }
                Log.v(TAG,"end...");
                fis.close();
                // the bytes sent, a re-encoded JPEG included
                fileSize = dos.size();
            }       
			dos.flush();
			dos.close();               
			Log.v(TAG,"conn response : " + conn.getResponseCode());
			Log.v(TAG,"conn length : " + conn.getContentLength());         
			// The server answers with the object id as the body; the text "ERROR" marks a failed
			// upload.
			InputStream in = conn.getInputStream();
			byte buffer[] = readInputStream(in);
			count = buffer.length;
			String response = new String(buffer);
			if(response != null)
				response = response.trim();
			Log.v(TAG, "responslenght = " + response.length());
			Log.v(TAG, "getResponse :length = " + count);
			Log.v(TAG, "objid = " + response);
			objid = response;
			bundle.putString("objid", objid);
			in.close();
			conn.disconnect();		
			// Returning here skips SendMsg, but the finally block still posts POST_FAIL.
			if(response.equals("ERROR")){
				bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_FAIL);
				return;
			}
			Log.v(TAG, "fileSize = " + fileSize);
			// Example: 20480 bytes sent for "abc%photo.jpg" with object id 77 gives
			// "filename=20480_abc%photo.jpg&objectid=77".
			String content = "filename=" + fileSize + "_" + fName + "&objectid=" + objid;
			Log.v(TAG, "content = " + content);
			// This is the time in seconds since the epoch, later narrowed to int for SendMsg.
			long ts = System.currentTimeMillis()/1000;
			Log.v(TAG, "IsCancel = " + this.IsCancel);
			// A cancel that arrives after the bytes are sent still stops the chat message. The
			// posted status is POST_CANCEL only if the loop saw the flag; otherwise no status is
			// set.
			if(this.IsCancel == true){
				return;
			}
			
			com.dalnodex.easytalk.packets.Message.SendMsg(this.rid, (short)this.type, (int)this.lmid, (int)ts, content);
			bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_SUCCEED);
		}
		catch(Exception e)
		{
			// While cancelled, any failure is reported with whatever status was set before, not as
			// POST_FAIL.
			if(this.IsCancel == false)
	    		bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_POST_FAIL);
			e.printStackTrace();
			Log.v(TAG, "HttpPostFile -->unnormal end!");
		}
		finally{
		    // The finally block runs after both early returns, so listeners always get exactly one
		    // result per upload.
		    msg.setData(bundle);
		    Luncher.cbHandler.sendMessage(msg);
		    Log.v(TAG, "HttpPostFile -->end!");
		}
	}
	
	/**
	 * Downloads into the EasyTalk folder on external storage. The file is created before
	 * connecting, and the method posts one status message to Luncher.cbHandler: GET_SUCCEED,
	 * GET_CANCEL or GET_FAIL.
	 */
	public void HttpGetFile(String strUrl, Map<String, String> params,final String fileName,String enc)
	{
			Log.v(TAG, "HttpGetFile start! ");
			final Message msg = new Message();	
			final Bundle bundle = new Bundle();
			bundle.putInt("type", general.TYPE_MESSAGE_FILE_DOWNLOAD);
			bundle.putString("rid", this.rid);
	        bundle.putLong("lmid", this.lmid);
	        bundle.putBoolean("isCancel", true);
	        bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_GET_IN);
	        msg.setData(bundle);
	        bundle.remove("status");
	        // Without mounted external storage, only a toast is shown and no status message is
	        // posted.
	        if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				  if(Luncher.luncherActivity != null){
					  Luncher.luncherActivity.runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  //如果不存在SD卡则显示错误信息
							  Toast.makeText(Messages.messagesActivity,
									  Messages.messagesActivity.getString(R.string.SD_not_exist), 3).show();
						  }
					  });					
				  }
			}else{
				InputStream in = null;
	    		OutputStream os = null;
	    		String filePath = Environment.getExternalStorageDirectory()+File.separator +"EasyTalk";
	    		File dir = new File(filePath);	
	    		// mkdir creates only the last folder level.
	    		if (!dir.exists()) {// 如果文件不存在，创建文件路径
					dir.mkdir();
				}
	    		Log.v(TAG, "download filepath = " + filePath + File.separator + fileName);
	    		File file = new File(filePath + File.separator + fileName);
	    		try{		    		
			    	StringBuilder sbPath = new StringBuilder(strUrl);
		            sbPath.append('?');
		            for(Map.Entry<String, String> entry : params.entrySet()){
		                sbPath.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), enc)) .append('&');
		            }		
		            sbPath.deleteCharAt(sbPath.length() - 1);
		            Log.v(TAG, "download URL = " + sbPath.toString());	    		    	
			    	URL url = new URL(sbPath.toString());
			    	Log.v(TAG, "HttpGetFile url = " + url);
			    	// Canonical paths catch names that escape the folder, such as "../x". The
			    	// thrown IOException lands in the catch and is reported as GET_FAIL.
			    	if(!isInsideDir(dir, file)){
			    		throw new IOException("invalid file name: " + fileName);
			    	}
			    	// The empty file exists before the request, and it stays behind after a
			    	// failure; only cancellation deletes it in the finally block.
			    	if(!file.exists()){
						file.createNewFile();
					}
					HttpURLConnection hUrlConn = (HttpURLConnection) url.openConnection();									
					Log.v(TAG,"conn response : " + hUrlConn.getResponseCode());
					Log.v(TAG,"conn length : " + hUrlConn.getContentLength());
					in = hUrlConn.getInputStream();	
					// skip the first 6 bytes of the response
					byte[] buf = new byte[6];							
					in.read(buf);
					os = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int count=-1;					
					while((count = in.read(buffer)) != -1)
					{
						// The flag is checked before each 1 KB chunk is written; on cancel the
						// status becomes GET_CANCEL and copying stops.
						synchronized (this) {
                    		if( this.IsCancel == true){
                        		bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_GET_CANCEL);
                        		break; 
                    		}
                    	}						
						os.write(buffer, 0, count);
					}
					// The return still runs the finally block, which closes the streams, deletes
					// the partial file and posts GET_CANCEL.
					if(this.IsCancel == true){
						return;
					}
					os.flush();
					bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_GET_SUCCEED);
			    }
			    catch(IOException e)
			    {
			    	// Only IOException is caught here; this covers network errors, file errors and
			    	// the name check above.
			    	bundle.putInt("status", DatabaseHelper.MSGDETAIL_FILE_STATUS_GET_FAIL);
			    	Log.v(TAG, "HttpGetFile end Exception! ");
			    	e.printStackTrace();
			    }
	    		finally
				{
					if (in != null)
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (os != null)
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A cancelled download leaves no partial file behind.
						if(this.IsCancel == true && file.exists()){
							file.delete();
						}
				        msg.setData(bundle);
				        // The handler may be null, for example when the launcher has not set it;
				        // the result is then dropped.
				        if(Luncher.cbHandler != null)
				        	Luncher.cbHandler.sendMessage(msg);
				}
				Log.v(TAG, "HttpGetFile end! ");
			}
	}
	
	public void doCancel() {
		System.out.println("is cancel");
		// The flag is set without the task lock, and a transfer stops only at its next chunk
		// check.
		this.IsCancel = true;
	}
	/*
	 * server test
	 * ping 获取网络的延时
	 */
	public static float serverTest(String path) {
		// Runs the system ping with path as its target and reads at most four output lines. Each
		// line split on '=' into more than two parts gives its fourth part with "ms" removed. For
		// a line such as "64 bytes from h: icmp_seq=1 ttl=57 time=12.3 ms", that is 12.3. The sum
		// is divided by 3, and an IOException returns what was summed so far.
		String prog = "ping " + path;
		float aveTime = 0;
		try {
			Process pro = Runtime.getRuntime().exec(prog);
			BufferedReader buf = new BufferedReader(new InputStreamReader(pro.getInputStream()));
			for (int i = 0; i < 4; i++){
				String line = buf.readLine();
				if (line == null) { break; }
				if (line == "") { continue; } 
				Log.i("test"," line ------>" + line);
				String[] str = line.split("=");
				if (str.length > 2) {
					String time = str[3].replaceAll("ms", "").trim();
					Log.i("test"," time ------>" + time);
					aveTime += Float.valueOf(time);
				}
			}
			aveTime = aveTime / 3;
			Log.i("test"," aveTime ------>" + aveTime);
			// The ping process is destroyed once the lines are read.
			pro.destroy();
			return aveTime;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return aveTime;
	}
	/**
	 * 从服务器下载文件，可以download text,image,audio,video
	 * @param urlStr
	 * @param fileName
	 * @return 0
	 */
	public static int downFile(Context context,String urlStr, String fileName)
	{
		InputStream inputStream = null;
		try {

			// Reads the whole body into memory, then hands it to write2SD. The method returns 0 on
			// success and on failure alike.
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			inputStream = urlConn.getInputStream();
			byte[] b = HttpRequest.readInputStream(inputStream);
			HttpRequest.write2SD(context, b, fileName);						
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(inputStream != null)
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * 从服务器得到不同环境服务器地址列表
	 * @return
	 */
	public static String getServerUrl()
	{
		InputStream inputStream = null;
		String serverUrls = null;
		try {
			
			// Fetches a fixed endpoint and returns its trimmed body, or null on any exception.
			URL url = new URL("https://server.example/talksrv/ts_servers_list.php");
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();			
			inputStream = urlConn.getInputStream();
			byte buffer[] = readInputStream(inputStream);
           	int count = buffer.length;
           	Log.v(TAG, "count = " + count);           
            serverUrls = new String(buffer);	
            
			if(serverUrls != null)
				serverUrls = serverUrls.trim();			
			Log.v(TAG, "serverUrls = " + serverUrls);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(inputStream != null)
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serverUrls;
	}
	
	/**
	 * 将字节数组写到sd卡中去
	 * @param b
	 * @param fileName
	 * @return
	 */
	public static boolean write2SD(Context context, byte[] b, String fileName) throws Exception{
		// With external storage mounted, the bytes replace any file of that name in the EasyTalk
		// folder; otherwise they go to private app storage. The method returns true whenever
		// nothing is thrown.
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			String path = Environment.getExternalStorageDirectory()+"/EasyTalk";
			File folder = new File(path);
			if(!folder.exists()){				
				folder.mkdir();	
			}	
			File file=new File(Environment.getExternalStorageDirectory()+"/EasyTalk",fileName);		
			// Names that resolve outside the folder are refused before anything is created.
			if(!isInsideDir(folder, file)){
				throw new IOException("invalid file name: " + fileName);
			}
			if(!file.exists()){				
				file.createNewFile();		
			}		
			FileOutputStream outStream = new FileOutputStream(file,false);		
			outStream.write(b);		
			outStream.close();
		}else
		{
			HttpRequest.write2Memory(context, b, fileName);
		}
		return true;
	}
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling from matching the prefix: with a base of
		// /sd/EasyTalk, /sd/EasyTalk2/x is rejected. A name that resolves to the folder itself is
		// rejected too.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 将字节数组写到手机内存中去，SD卡存在时优先存SD卡，不存在时读下来的文件存在手机内存中
	 * @param b
	 * @param filename
	 */
	public static void write2Memory(Context context, byte[] b, String filename) throws Exception{
		// MODE_PRIVATE replaces any existing file, and openFileOutput refuses names that contain
		// path separators.
		FileOutputStream outStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		outStream.write(b);
		outStream.close();
	}
	@Override
	protected Object doInBackground(Object... params) {
		// Runs on the worker thread; the result is true whether or not the transfer succeeded,
		// since outcomes travel through the handler message.
		if( IsPost ){
			HttpPostFile(strUrl,param,fileName,enc);
		}
		else
	    {
		   System.out.println("strUrl = "+strUrl);
		   System.out.println("fileName = "+fileName);
		   System.out.println("enc = "+enc);
	       HttpGetFile(strUrl,param,fileName,enc);
	    }
		return true;
	}
	
	protected void onProgressUpdate(Integer progress) {
	     Toast toast = Toast.makeText( Messages.messagesActivity.getApplicationContext(), progress, Toast.LENGTH_LONG);
	     toast.show();
	}    
	protected void onPostExecute( Long result ) {
	     // The toast is shown only for a non-null result.
	     if (result != null) {
	    	 Toast.makeText( Messages.messagesActivity.getApplicationContext(), "下载完成", Toast.LENGTH_LONG).show();
	     }
	}
	
	/**
	 * 提交短信请求到中间件平台
	 * @param params
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static String sendSMStoPhone(Map<String, String> params, String path, String enc)
			throws Exception {
		// Builds the query like sendGetRequest and returns the trimmed body on 200, or an empty
		// string otherwise.
		String response = "";

		StringBuilder sb = new StringBuilder(path);
		sb.append('?');
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey())
					.append('=')
					.append(URLEncoder.encode(entry.getValue(), enc))
					.append('&');
		}
		sb.deleteCharAt(sb.length() - 1);
		Log.i("HttpRequest", sb.toString());

		URL url = new URL(sb.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		// getResponseMessage sends the request, so the status is known before any body is read.
		Log.v(TAG,"response message = " + conn.getResponseMessage());
		Log.v(TAG,"response code = " + conn.getResponseCode());
		Log.d(TAG, "HttpPostFile() : response = " + response);
		if (conn.getResponseCode() == 200) {
			InputStream inputStream = conn.getInputStream();
			byte[] info = HttpRequest.readInputStream(inputStream);
			response = new String(info);
			if(response != null)
				response = response.trim();
			Log.v(TAG, "response = " + response);
			conn.disconnect();
		} else {
			conn.disconnect();
		}
		return response;
	}
	
	/**
	 * 从服务器得到当前国家
	 * @param urlStr
	 * @return
	 */
	public static String getCountryCode(Context context, String urlStr)
	{
		// Expects a two-letter country abbreviation and looks it up in the country table, using
		// columns 1 and 2 as code and name. A body of "FR" with a row holding 33 and France
		// returns "(33)France". Other lengths and unknown abbreviations give an empty string, and
		// an exception gives null.
		InputStream in = null;
		String response = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();			
			in = urlConn.getInputStream();
			byte buffer[] = readInputStream(in);
           	int count = buffer.length;
           	Log.v(TAG, "getCountryCode :length = " + count);           
            response = new String(buffer);	            
			if(response != null)
				response = response.trim();
			Log.v(TAG, "CountryCode = " + response);
			if(response.length() == 2){
				DatabaseManager dbM = new DatabaseManager(context);
				Cursor cursor = dbM.getCountryByAbbreviation(response);
				if(cursor != null && cursor.getCount() > 0){
					String code = cursor.getString(1);
					String name = cursor.getString(2);
					Log.v(TAG, "code = " + code + "; name = " + name);
					response = "(" + code + ")" + name;
					Log.v(TAG, "CountryCode = " + response);	
					cursor.close();
				}
				// An abbreviation with no matching row clears the response to an empty string.
				if(cursor != null && cursor.getCount() == 0){
					cursor.close();
					response = "";
				}
				dbM.close();
			} else {
				response = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(in != null)
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
