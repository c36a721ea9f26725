/*
 * Builds each row of a chat conversation list from a database cursor, rendering text, voice,
 * image, video and map messages and wiring per-row buttons to resend uploads, accept downloads,
 * cancel transfers and play voice clips. getView reads fixed cursor columns and compares the row's
 * direction with the previous row's to choose avatar visibility and bubble background. It then
 * formats the timestamp and text as HTML and adds a thumbnail span for media. Transfer buttons
 * start an HttpRequest held in a static field so a later cancel can reach it. Cancel and accept
 * report state changes to Luncher.cbHandler as a Bundle of rid, lmid, type and status. Media files
 * live in an EasyTalk folder on external storage, and isInsideFolder checks derived names before
 * thumbnails, playback and downloads.
 */
package com.dalnodex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.GoogleMapView;
import com.dalnodex.easytalk.HttpRequest;
import com.dalnodex.easytalk.ImageReviewActivity;
import com.dalnodex.easytalk.Luncher;
import com.dalnodex.easytalk.Messages;
import com.dalnodex.easytalk.R;
import com.dalnodex.easytalk.VideoReviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A custom getView replaces the from/to binding of SimpleCursorAdapter. Row state comes from the
 * cursor's status column, so a row changes only when the list redraws after that column changes.
 */
public class MessagesDetailAdapter extends SimpleCursorAdapter {
	private static final String TAG = "MessagesDetailAdapter";
	private int layout;
	/**
	 * getView reads this field rather than the adapter's current cursor, so it stays on the cursor
	 * given to the constructor.
	 */
	private Cursor c;
	private Context context;
	View view;
	/**
	 * Both endpoints are built once from Consts.Https.HTTP_SERVER. The resend button uses the
	 * upload URL and the accept button uses the download URL.
	 */
	public static final String HTTP_FILE_UPLOAD_URL = "https://"+Consts.Https.HTTP_SERVER+"/talksrv/ts_upload_obj.php";
	public static final String HTTP_FILE_DOWNLOAD_URL = "https://"+Consts.Https.HTTP_SERVER+"/talksrv/ts_download_obj.php";
	public static final int MMS_UPLOAD = 1;
	public static final int MMS_DOWNLOAD = 2;
	/**
	 * Static, so it is shared by every instance; getView resets it on each call before reading the
	 * previous row.
	 */
	public static int lastDirection = -1;
	/**
	 * Incremented once per getView call and used only in a log line.
	 */
	public static int viewCount = 0;
	/**
	 * Holds only the most recent transfer: each resend or accept overwrites it, so a cancel tap on
	 * any row cancels whichever request was started last.
	 */
	public static HttpRequest httpRequest = null;
	/**
	 * May stay null if the service lookup fails; both speakerphone toggles check for null first.
	 */
	private AudioManager audioManager = null;

	/**
	 * Keeps context, layout and cursor for getView, which inflates and fills each row itself.
	 */
	public MessagesDetailAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int msgid) {
		super(context, layout, c, from, to);
		this.context = context;
		this.layout = layout;
		this.c = c;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	
	/**
	 * Routes audio to the speaker while a voice clip plays; unspeakerphoneOn switches it back when
	 * playback is stopped by a tap or by the tick timer.
	 */
	protected void speakerphoneOn() {
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(true);
		}
	}
	
	protected void unspeakerphoneOn() {
		if (audioManager != null) {
			audioManager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Resolves name against the EasyTalk folder with canonical paths and accepts it only if the
	 * result starts with the folder path plus a separator. For example "clip.amr" passes, while
	 * "../x" resolves outside the folder and fails. The trailing separator stops a sibling such as
	 * "EasyTalkX" from matching by prefix. An IOException from resolution counts as outside.
	 */
	private static boolean isInsideFolder(String name) {
		File base = new File(Environment.getExternalStorageDirectory(), "EasyTalk");
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return new File(base, name).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Inflates a new row on every call, reads the message fields, attaches click listeners that
	 * capture those fields, and sets visibility and text per type and status. It then places the
	 * bubble on the left or right by direction.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor c = this.c;
		lastDirection = -1;
		// Reads the previous row's direction (column 7) before the current row is selected. At
		// position 0 moveToPosition(-1) fails, so lastDirection stays -1 and the first row gets its
		// photo and the full bubble unless its own direction is -1.
		if (c.moveToPosition(position - 1)) {
			lastDirection = c.getInt(7);
		}
		Log.e(TAG, " lastDirection = " + lastDirection);
		// Moves back to the requested row after the look-behind read; every column read below
		// comes from this row.
		if (c.getCount() > 0) {
			c.moveToPosition(position);
			Log.v(TAG, "position = " + position);
		}		
		// Column 7 is direction: 0 lays the row out on the left with the remote photo, and any
		// other value goes on the right.
		final int direction = c.getInt(7);
		final String content = c.getString(5);
		// The content column doubles as the media file reference; its parts are split on the '%'
		// and '&' markers in several places below.
		final String filename = content;
		final int isrecv = c.getInt(9);
		final String timestamp = c.getString(10);
		final int type = c.getInt(11);
		final String rid = c.getString(3);
		// Read with getInt and widened to long for the Bundle and HttpRequest.
		final long lmid = c.getInt(6);

		final int status = c.getInt(12);
		timestamp.replace("\n", " ");
		timestamp.replace("\r", " ");

		LayoutInflater inflater = LayoutInflater.from(context);
		Log.v(TAG, "content = " + content);
		Log.v(TAG, "convertView = " + convertView);
		// The passed convertView is never reused, so each row starts from the layout's defaults
		// and listener state is never shared between rows.
		convertView = inflater.inflate(layout, parent, false);
		final View msg_chatting = convertView.findViewById(R.id.msg_chatting);
		ImageView msgd_l_photo = (ImageView) convertView.findViewById(R.id.msgd_l_photo);
		ImageView msgd_r_photo = (ImageView) convertView.findViewById(R.id.msgd_r_photo);
		final TextView msgd_content = (TextView) convertView.findViewById(R.id.msgd_content);
		final TextView msg_send_cancel = (TextView) convertView.findViewById(R.id.msgd_send_cancel);
		final TextView msg_voice_time = (TextView) convertView.findViewById(R.id.msgd_voice_time);
		final LinearLayout msgd_container = (LinearLayout) convertView.findViewById(R.id.msgd_content_container);
		final LinearLayout msg_send_control = (LinearLayout) convertView.findViewById(R.id.msgd_send_control);
		final ProgressBar msg_send_progress = (ProgressBar) convertView.findViewById(R.id.msgd_send_progress);
		final TextView msg_resend = (TextView) convertView.findViewById(R.id.msgd_resend);
		final TextView msg_accept = (TextView) convertView.findViewById(R.id.msgd_accept);
		final TextView msg_cancel_send = (TextView) convertView.findViewById(R.id.megd_send_cancel);
		final TextView msgd_voice = (TextView) convertView.findViewById(R.id.msgd_voice_pic);
		// Swaps the resend label for the progress bar and cancel button, then starts an upload of
		// the local file named by content.
		msg_resend.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				msg_resend.setVisibility(View.GONE);
				msg_send_progress.setVisibility(View.VISIBLE);
				msg_cancel_send.setVisibility(View.VISIBLE);
				msg_send_cancel.setVisibility(View.GONE);
				Map<String, String> params = new HashMap<String, String>();
				String fname = filename;
				// The server-side name keeps everything from the first '%' on, marker included;
				// for "5%clip.amr" fname is "%clip.amr" while the full content is still passed as
				// the local file.
				if (filename.indexOf("%") != -1) {
					fname = filename.substring(filename.indexOf("%"));
				}
				params.put("filename", fname);
				params.put("sessionkey", general.session);
				System.out.println("session set = " + (general.session != null));
				System.out.println("file update -->start!");
				System.out.println("file name = " + fname);
				System.out.println("lmid = " + lmid);
				// The first argument true picks the upload path. The request is stored in the
				// static field so the cancel button can stop it.
				httpRequest = new HttpRequest(true, HTTP_FILE_UPLOAD_URL, params, filename, "utf-8", rid, lmid, type, timestamp);
				httpRequest.execute();
			}
		});
		// Cancels the latest stored request, if any, then reports the cancellation for this row.
		msg_cancel_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (httpRequest != null) {
					httpRequest.doCancel();
					httpRequest = null;
				}
				Message msg = new Message();
				Bundle dataredr = new Bundle();
				dataredr.putString("rid", rid);
				dataredr.putLong("lmid", lmid);
				dataredr.putBoolean("isCancel", true);
				// Direction 0 reports type 19 with status 8, which the switch below shows as
				// ReAccept with an accept-cancelled label. Other directions report type 18 with
				// status 4, shown as resend with a send-cancelled label.
				if (direction == 0) {
					dataredr.putInt("type", 19);
					dataredr.putInt("status", 8);
				} else {
					dataredr.putInt("type", 18);
					dataredr.putInt("status", 4);
				}
				msg.setData(dataredr);
				Luncher.cbHandler.sendMessage(msg);
			}
		});
		msg_accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msg_accept.setVisibility(View.GONE);
				msg_send_cancel.setVisibility(View.GONE);
				msg_send_progress.setVisibility(View.VISIBLE);
				msg_cancel_send.setVisibility(View.VISIBLE);
				Map<String, String> params = new HashMap<String, String>();
				
				String objid = filename;
				String fname = filename;
				// With an '&', objid is the text after "objectid" plus one character, and fname is
				// the text before the '&'. For "3%pic.jpg&objectid=77" that gives objid "77" and
				// fname "pic.jpg". Without a '%', fname drops the first nine characters instead.
				if (filename.indexOf("&") != -1) {
					objid = filename.substring(filename.indexOf("objectid") + 9);
					if (filename.indexOf("%") != -1) {
						fname = filename.substring(filename.lastIndexOf("%") + 1, filename.indexOf("&"));
					} else {
						fname = filename.substring(9, filename.indexOf("&"));
					}
					
				}
				// With a '%' but no '&', fname is the text after the last '%' and objid stays the
				// whole content.
				if (filename.indexOf("&") == -1 && filename.indexOf("%") != -1) {
					fname = filename.substring(filename.lastIndexOf("%") + 1);		
				}	
				// The status 11 notice is sent before the session and path checks, so the row
				// reports a download in progress even when those checks return early.
				Message message = new Message();
				Bundle dataredr = new Bundle();
				dataredr.putInt("type", 19);
				dataredr.putString("rid", rid);
				dataredr.putLong("lmid", lmid);
				dataredr.putInt("status", 11);
				message.setData(dataredr);
				Luncher.cbHandler.sendMessage(message);			
				
				params.put("sessionkey", general.session);
				if (general.session == null || "".equals(general.session)) {
					return;
				}
				if (!isInsideFolder(fname)) {
					return;
				}
				params.put("objid", objid);
				// The first argument false picks the download path; fname is the local name the
				// file is saved under.
				httpRequest = new HttpRequest(false, HTTP_FILE_DOWNLOAD_URL, params, fname, "utf-8", rid, lmid, type, timestamp);
				httpRequest.execute();
			}
		});		
		// Only voice rows in status 3 or 7 get the player listener; all other rows get the
		// view-launching listener below.
		if (type == 1 && (status == 7 || status == 3)) {
			msgd_voice.setOnClickListener(new View.OnClickListener() {
				// Player, timer and tick count are fields of this row's listener, so each row
				// plays and stops independently.
				MediaPlayer mediaPlayer = null;
				private Timer ticktimer;
				private int i = 0;
				@Override
				public void onClick(View v) {
					if (status == 3 || status == 7) {
						// The label text is the play state: if it shows the playing string, this
						// tap stops playback, otherwise it starts it.
						if (msg_send_cancel.getText().toString().equals((String) context.getText(R.string.msg_voice_playing))) {
							msg_send_cancel.setText(context.getText(R.string.msg_voice_play));
							msgd_voice.setBackgroundResource(R.drawable.msgvoicesuccess);
							// Release order is pause, stop, release, then null, so the next play
							// creates a fresh player. This row's timer stops with it.
							ticktimer.cancel();
							if (mediaPlayer != null) {		
									mediaPlayer.pause();
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
									unspeakerphoneOn();
							}
						} else {								
							msg_send_cancel.setVisibility(View.VISIBLE);
							msg_send_cancel.setText(context.getText(R.string.msg_voice_playing));
							msgd_voice.setBackgroundResource(R.drawable.msgvoiceplaying);
							String filePath = Environment.getExternalStorageDirectory()
									+ File.separator + "EasyTalk";
							// For "%12%clip.amr" there is no '&', so voiceName is "clip.amr". With
							// an '&', the name ends just before it and starts after the last '%',
							// or at index 9 when there is no '%'.
							String voiceName = (content.indexOf("&") == -1 
									? content.substring(content.lastIndexOf("%") + 1) 
									: content.substring(content.indexOf("%") == -1 ? 9 : content.lastIndexOf("%") + 1,
											content.indexOf("&")));
							filePath += File.separator + voiceName;
							System.out.println("MessagesDetailAdapterfilepath = " + filePath);
							boolean started = false;
							try {
								// A path that resolves outside the EasyTalk folder is routed into
								// the IOException handler, so nothing is played, and the label
								// goes back to play below.
								if (!isInsideFolder(voiceName)) {
									throw new FileNotFoundException(filePath);
								}
								if (mediaPlayer == null) {
									mediaPlayer = new MediaPlayer();
								}
								mediaPlayer.reset();
								mediaPlayer.setDataSource(filePath);
								mediaPlayer.prepare();
								mediaPlayer.start();
								speakerphoneOn();
								started = true;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Any failure to start restores the play label and icon and skips the
							// timer.
							if (!started) {
								msg_send_cancel.setText(context.getText(R.string.msg_voice_play));
								msgd_voice.setBackgroundResource(R.drawable.msgvoicesuccess);
								return;
							}
							// Falls back to 60 seconds when no length can be read from content.
							String voicetime = "60";
							if (status == 3 && content.indexOf("%") != -1) {	
								// Status 3 reads the digits between index 1 and the last '%'; for
								// "%12%clip.amr" that is "12".
								voicetime = content.substring(1, content.lastIndexOf("%"));
							} else if (status == 7){
								if (content.indexOf("%") == -1) {
									msg_send_cancel.setText(context.getText(R.string.Format_unrecognize));
									msgd_voice.setBackgroundResource(R.drawable.msgvoicesuccess);
									return;
								}
								voicetime = content.substring(content.indexOf("%") + 1, content.lastIndexOf("%"));
							}
							// voicetime must hold only decimal digits for parseInt. The extra
							// second means a 12-second clip gives time 13, and the first tick at 0
							// ms makes i 1. i then passes 13 on the fourteenth tick, about 13
							// seconds after start.
							final int time = Integer.parseInt(voicetime) + 1;
							// stops playback once the voice length in seconds has elapsed
							final Handler mHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);	
									i++;
									Log.v(TAG, "time = " + i);
									// This Handler is created in onClick on the main thread, so
									// these view and player changes run there even though the
									// Timer ticks on its own thread.
									if (i > time) {
										ticktimer.cancel();
										msg_send_cancel.setText(context.getText(R.string.msg_voice_play));
										msgd_voice.setBackgroundResource(R.drawable.msgvoicesuccess);
										if (mediaPlayer != null) {		
												mediaPlayer.pause();
												mediaPlayer.stop();
												mediaPlayer.release();
												mediaPlayer = null;	
										}
										unspeakerphoneOn();
									}
							    }
					
							};
							
							// i and ticktimer belong to this row's listener. A new playback
							// resets the count and starts a new timer; stop cancels it.
							i = 0;
							ticktimer = new Timer();
							// Fires immediately and then every 1000 ms on the Timer's thread, only
							// posting an empty message for the handler to count.
							ticktimer.schedule(new TimerTask() { 
								@Override  
								public void run() {  
									Message msg = new Message();
									mHandler.sendMessage(msg);
								}
							}, 0, 1000); 
						}
					}
				}
			});
		} else {
			// Opens the map for type 4, the image viewer for type 3, and the video viewer for
			// other non-voice types; types 3 and other media types open only in status 3 or 7.
			msgd_voice.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (type == 4) {
						 try {
		                   // Probes for the maps library class; if it is absent a toast is shown
		                   // and no map screen is started.
		                   Class.forName("com.google.android.maps.MapActivity");
		                   } catch (Exception e) {
		                   Toast.makeText(context, context.getString(R.string.google_map_cannot_use), Toast.LENGTH_SHORT).show();
		                   return ;
		                   }
						Intent intent = new Intent(context,
								GoogleMapView.class);
						intent.putExtra("location", content);
						context.startActivity(intent);
						// Set after each launch here; other screens read this static flag.
						Luncher.onOtherPage = true;
					} else if (type != 1) {		
						if (type == 3) {
							if (status == 3 || status == 7) {
								Intent intent = new Intent(context,
									ImageReviewActivity.class);
								intent.putExtra("fileName", content);
								context.startActivity(intent);
								Luncher.onOtherPage = true;
							}
						} else {
							if (status == 3 || status == 7) {
								Intent intent = new Intent(context,
									VideoReviewActivity.class);
								intent.putExtra("fileName", content);
								context.startActivity(intent);
								Luncher.onOtherPage = true;
							}
						}
					}
				}
			});
		}
		// Every row's HTML starts with the timestamp in small text; text rows add the body below
		// it after a line break.
		String msg = "<span>" + "<small>"
				+ timestamp + "</small>" + "<span>";
		Bitmap bm=null;
		String strSpan = null;
		if (type == 0 || type == 5) {
			msg += "<br>" + "<span>" + "<font size=" + 20 + ">";
			if (type == 5) {
				msg += (content);
			} else {
				// For type 0, isrecv picks the style: 0 or 3 plain, 1 grey italic, any other value
				// italic.
				if (isrecv == 0 || isrecv == 3) {
					msg += (content);
				} else if (isrecv == 1) {
					msg += "<i>" +"<font color = '#BEBEBE'>"+ (content) + "</font>" +"</i>";
				} else {
					msg += "<i>" + (content) + "</font>" +"</i>";
				}
			    
			}
			msg += "</font>" + "</span>";
			// Text rows have no transfer controls.
			msg_send_control.setVisibility(View.GONE);
		}
		else {
			String fname = filename;
			int index_and = filename.indexOf("&");
			int index_percent = filename.indexOf("%");
			int length = filename.length();
			// Same split as the accept handler, but a '%' only counts when it comes before the
			// '&'. "3%pic.jpg&objectid=77" gives "pic.jpg", and content without an '&' is used
			// whole.
			if (index_and != -1 && index_and < length) {
				if (index_percent != -1 && index_percent < length && index_percent < index_and) {
					fname = filename.substring(index_percent + 1,index_and);
				} else {
					fname = filename.substring(9,index_and);
				}
				
			}
			
			String filePath = Environment.getExternalStorageDirectory()
			+ File.separator + "EasyTalk" + File.separator + fname;
			File file = new File(filePath);
			// A thumbnail is built only for files that exist and lie inside the EasyTalk folder;
			// otherwise bm stays null.
			if (isInsideFolder(fname) && file.exists()) {
				if (3 == type && (status == 3 || status == 7)) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// RGB_565 stores two bytes per pixel. inSampleSize 4 below decodes at a
					// quarter of the width and height, one sixteenth of the pixels.
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					FileInputStream is = null;
					try {
						is = new FileInputStream(filePath);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					opt.inSampleSize = 4;
					bm = BitmapFactory.decodeStream(is, null, opt);
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// ThumbnailUtils is only available from API level 8. Below that, the
					// quarter-size bitmap sets a new sample factor of the smaller of height/45 and
					// width/45. A 400 by 300 bitmap gives min(6, 8) = 6; factors of 1 or less
					// decode at full size.
					if (Consts.Ints.SDK < 8) {
						if (bm != null) {
							int ss;
							int hhf = bm.getHeight()/45;
							int whf = bm.getWidth()/45;
							if (hhf < whf) {
								ss = hhf;
							} else {
								ss = whf;
							}
							Log.v(TAG, "ss = " + ss);
							opt.inSampleSize = ss;
							bm = BitmapFactory.decodeFile(filePath, opt);	
						}
					} else {
						// Center-crops the decoded image to a 45 by 45 thumbnail.
						bm = ThumbnailUtils.extractThumbnail(bm, 45, 45);
					}
					// This placeholder text is what the ImageSpan covers when the thumbnail is
					// drawn.
					strSpan = "<img>" + fname + "</img>";
				} else if((2 == type) 
						&& (status == 3 || status == 7)) {
					BitmapFactory.Options options = null;
					if (Consts.Ints.SDK < 8) {
						options = new BitmapFactory.Options();
						options.inSampleSize = 100;
						bm = BitmapFactory.decodeFile(filePath, options);
					} else {
						// Takes the platform's micro video thumbnail and crops it to 45 by 45 like
						// images.
						bm = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
						bm = ThumbnailUtils.extractThumbnail(bm, 45, 45);
					}
					strSpan = "<video>" + fname + "</video>";
				}
			}
			// Status sets the transfer controls. 1, 2 and 11 show progress and cancel; 3 and 7
			// show a finished item; 4 and 5 offer resend; 6 offers accept; 8 and 9 offer
			// re-accept; 10 shows re-accept with progress. Other values hide the controls, and 0
			// shows only the map badge.
			switch(status) {
			case 0:
				if (type == 4) {
					msgd_voice.setVisibility(View.VISIBLE);
					msgd_voice.setBackgroundResource(R.drawable.msg_google_map);
					msg_send_cancel.setVisibility(View.VISIBLE);
					msg_send_cancel.setText(context.getText(R.string.msg_map_view));
				}
				break;
			case 1:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_send_progress.setVisibility(View.VISIBLE);
				msg_cancel_send.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
				
			case 2:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_send_progress.setVisibility(View.VISIBLE);
				msg_cancel_send.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
			case 3:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_send_cancel.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgvoicesuccess);
					String voicetime = null;
					if (content.indexOf("%") != -1) {
						// Shows the clip length with two apostrophes, for example "%12%clip.amr"
						// gives "12''". Without a '%' the text stays null and the label shows
						// nothing.
						voicetime = content.substring(1, content.lastIndexOf("%")) + "'" + "'";
					}
					msg_send_cancel.setText(context.getText(R.string.msg_voice_play));
					msg_voice_time.setVisibility(View.VISIBLE);
					msg_voice_time.setText(voicetime);
				} else {
					msg_send_cancel.setText(context.getText(R.string.click_image_review));
				}
				// Video rows replace the background set above with the finished-video icon.
				if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video_success);
				}
				break;
			case 4:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_resend.setVisibility(View.VISIBLE);
				msg_resend.setText(context.getText(R.string.Msg_ReSend));
				msg_send_cancel.setVisibility(View.VISIBLE);
				msg_send_cancel.setText(context.getText(R.string.msg_send_cancel));
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
				
			case 5:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_resend.setVisibility(View.VISIBLE);
				msg_resend.setText(context.getText(R.string.Msg_ReSend));
				msg_send_cancel.setVisibility(View.VISIBLE);
				msg_send_cancel.setText(context.getText(R.string.msg_file_post_fail));
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
				
			case 6:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_send_progress.setVisibility(View.VISIBLE);
				msg_accept.setVisibility(View.VISIBLE);
				msg_cancel_send.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
			case 7:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_accept.setVisibility(View.GONE);
				msg_send_cancel.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgvoicesuccess);
					msg_send_cancel.setText(context.getText(R.string.msg_voice_play));
					msg_voice_time.setVisibility(View.VISIBLE);
					String voicetime = null;
					if (content.indexOf("%") != -1) {
						// Status 7 reads the digits between the first and last '%', so
						// "x%12%clip.amr" also shows "12''".
						voicetime = content.substring(content.indexOf("%") + 1, content.lastIndexOf("%")) + "'"+ "'";
					} else {
						// Without a '%' the play label is hidden and the length slot shows the
						// unrecognised-format text.
						msg_send_cancel.setVisibility(View.GONE);
						voicetime = (String) context.getText(R.string.Format_unrecognize);
					}
					msg_voice_time.setText(voicetime);
				} else {
					msg_send_cancel.setText(context.getText(R.string.click_image_review));
				}
				if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video_success);
				}
				break;
				
			case 8:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_accept.setVisibility(View.VISIBLE);
				msg_accept.setText(context.getText(R.string.ReAccept));
				msg_send_cancel.setVisibility(View.VISIBLE);
				msg_send_cancel.setText(context.getText(R.string.msg_accept_cancel));
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
			case 9:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_accept.setVisibility(View.VISIBLE);
				msg_accept.setText(context.getText(R.string.ReAccept));
				msg_send_cancel.setVisibility(View.VISIBLE);
				msg_send_cancel.setText(context.getText(R.string.msg_file_get_fail));
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
			case 10:
				msgd_voice.setVisibility(View.VISIBLE);
				msg_accept.setVisibility(View.VISIBLE);
				msg_accept.setText(context.getText(R.string.ReAccept));
				msgd_voice.setVisibility(View.VISIBLE);
				msg_send_progress.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
				
			case 11:
				msg_accept.setVisibility(View.GONE);
				msg_send_cancel.setVisibility(View.GONE);
				msg_send_progress.setVisibility(View.VISIBLE);
				msg_cancel_send.setVisibility(View.VISIBLE);
				msgd_voice.setVisibility(View.VISIBLE);
				if (1 == type) {	
					msgd_voice.setBackgroundResource(R.drawable.msgplayprepare);
				} else if (type == 2) {
					msgd_voice.setBackgroundResource(R.drawable.msg_video);
				}
				break;
			default:
				msg_send_control.setVisibility(View.GONE);
				break;
			}
		}
		SpannableStringBuilder builder = null;
		// The span covers the whole placeholder so the thumbnail replaces its text when appended
		// to msgd_voice below.
		if (bm != null) {
			builder = new SpannableStringBuilder(strSpan);
			
			ImageSpan span = new ImageSpan(bm);
			builder.setSpan(span, 0, strSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			System.out.println("builder.setSpan----------------");
		} else if (type == 3) {
			msgd_voice.setBackgroundResource(R.drawable.image_msg);
			if (status == 3 || status == 7) {
				msg_send_cancel.setText(context.getText(R.string.image_error));
			}	
		}
		
		// The params object is changed in place; because the row was just inflated, rules added
		// below never pile up across rows.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msgd_container
				.getLayoutParams(); // set the related ContentViews; relative
									// layout parameters
		Log.i("test", "lastDirection = " + lastDirection + " direction = " + direction);
		Log.i("test", "time: " + (++viewCount));
		// Directions 0, 0, 1 give: first row left photo shown, second row left photo INVISIBLE,
		// third row right photo shown. INVISIBLE keeps the photo's space so consecutive bubbles
		// stay aligned, while GONE removes the unused side.
		if (direction == 0) { // set remote left photo
			if (direction == lastDirection) {
				msgd_l_photo.setVisibility(View.INVISIBLE);
			} else {
				msgd_l_photo.setVisibility(View.VISIBLE);
			}
			msgd_r_photo.setVisibility(View.GONE);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.msgd_l_photo);
			// The larger margin on the far side keeps the bubble from reaching the opposite edge.
			params.rightMargin = 25;
			params.leftMargin = 5;
			params.topMargin = 5;
			msgd_container.setLayoutParams(params);
		} else { // set local right photo
			if (direction == lastDirection) {
				msgd_r_photo.setVisibility(View.INVISIBLE);
			} else {
				msgd_r_photo.setVisibility(View.VISIBLE);
			}
			msgd_l_photo.setVisibility(View.GONE);
			params.addRule(RelativeLayout.LEFT_OF, R.id.msgd_r_photo);
			params.leftMargin = 25;
			params.rightMargin = 5;
			params.topMargin = 5;
			msgd_container.setLayoutParams(params);
		}

		if (null != msgd_content) {
			if (direction == 0) {
				// The _01 background is used for a continuation from the same side and the _1
				// background for the first bubble of a run.
				if (direction == lastDirection) {
					msgd_container
						.setBackgroundResource(R.drawable.chat_left_01);
				} else {
					msgd_container
					.setBackgroundResource(R.drawable.chat_left_1);
				}
				
				// Smiley spans are added to the text that Html.fromHtml produced, so the HTML is
				// parsed first and the spans are not lost to parsing.
				msgd_content.setText((Html.fromHtml(msg)));
				msgd_content
				.setText(Consts.Methods.addSmileySpans(context,
								msgd_content.getText()));
			} else { 
				if (direction == lastDirection) {
					msgd_container
					.setBackgroundResource(R.drawable.chat_right_01); 
				} else {
					msgd_container
					.setBackgroundResource(R.drawable.chat_right_1);
				}
				msgd_content.setText(Html.fromHtml(msg));
				msgd_content
				.setText(Consts.Methods.addSmileySpans(context, msgd_content.getText()));
			}		
		}
		// Tapping a row hides the keyboard of the Messages input field, reached through the static
		// activity references on Luncher and Messages.
		msg_chatting.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				System.out.println("msgdetail adapter msg_chatting.onclicklistener");
				((Luncher) Luncher.luncherActivity).hideSoftInput(((Messages)Messages.messagesActivity).msgText);
			}
		});
		// builder is non-null only for image and video rows with a thumbnail, so only those rows
		// get the span appended after the icon.
		if (type != 0 && builder != null) {
			msgd_voice.append(builder);
		}
		return convertView;
	}
}
