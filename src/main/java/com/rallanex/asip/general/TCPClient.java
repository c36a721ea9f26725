/*
 * Keeps one TCP connection to a chat server on a background task. doInBackground connects through
 * buildSocket, then receivePacket loops reading framed packets and hands each body to a parser
 * chosen by its type code. sendPacket writes outgoing frames from other threads over the same out
 * stream. Host, port choice and last send time are static, so they carry over to the new client
 * that StartService.openSocket makes after each failure. A failed or slow connect switches server
 * and port, a read error reconnects after five seconds, and both retries act only while
 * StartService.tCPClient is still this instance.
 */
package com.rallanex.asip.general;

import android.os.AsyncTask;
import android.util.Log;

import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.StartService;
import com.dalnodex.easytalk.packets.AddAccount;
import com.dalnodex.easytalk.packets.AddAccountResponse;
import com.dalnodex.easytalk.packets.GetLastMessageID;
import com.dalnodex.easytalk.packets.GetNewMsgSender;
import com.dalnodex.easytalk.packets.GetNewMsgSenderResponse;
import com.dalnodex.easytalk.packets.GetOfflineMessage;
import com.dalnodex.easytalk.packets.GetOfflineMessageIDResponse;
import com.dalnodex.easytalk.packets.GetOfflineMessageResponse;
import com.dalnodex.easytalk.packets.GetOfflinePeerResp;
import com.dalnodex.easytalk.packets.GetOfflinePeerRespResponse;
import com.dalnodex.easytalk.packets.IncomgMsgPacket;
import com.dalnodex.easytalk.packets.KeepAlivePacket;
import com.dalnodex.easytalk.packets.Message;
import com.dalnodex.easytalk.packets.MessagePeerResponse;
import com.dalnodex.easytalk.packets.MessageResponse;
import com.dalnodex.easytalk.packets.SrvPKTBuf;
import com.dalnodex.easytalk.packets.StartPacket;
import com.dalnodex.easytalk.packets.StartPacketResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

//===============================================================
//	Class :	TCPClient
//===============================================================
public class TCPClient extends AsyncTask<Object, Object, Object> {
	
	private static final String TAG = "TCPClient";
	/**
	 * The port is picked by portIndex % 3: 0 gives this port, 1 gives 8080 and 2 gives 8090.
	 */
	private static final int TCP_PORT_DEFAULT	= 20528;		
	private static final int TCP_PORT_ALT1	= 8080;
	private static final int TCP_PORT_ALT2	= 8090;

	/**
	 * Shared by all instances; set once at class load and swapped by transferServer.
	 */
	private static String	HOST			= null;		
	/**
	 * Its parity picks the next host in transferServer: even moves to ET_SERVER2, odd moves to
	 * ET_SERVER1.
	 */
	private static int serverIndex = 0;
	
	/**
	 * Only ever incremented; its value modulo 3 picks the port, so each increment moves to the
	 * next of the three ports.
	 */
	private static int portIndex = 0;
	/**
	 * Time of the last send of any packet; SendKeepAlive reads it so keep-alives go out only after
	 * the link has been idle.
	 */
	private static long last_time = 0;

	private Socket socket	= null;
	private DataInputStream in  = null;
	private DataOutputStream out = null;
	
	/**
	 * True only between a completed buildSocket and either close or a read error; sendPacket
	 * refuses to write while it is false, and receivePacket loops while it is true.
	 */
	private boolean running = false;
	
	
	/**
	 * Created when the start response arrives and cancelled in close.
	 */
	public Timer aliveTimer = null;
	/**
	 * Set just before the blocking connect and cleared once the connect returns or fails; the
	 * three-second watchdog in buildSocket switches server only if it still sees true.
	 */
	public static boolean isOpening = false;
	
	// Initialize server address, picking one of the two servers at random
	static {
		// Clock parity acts as a rough coin flip, and serverIndex is set to match so that the
		// first transferServer moves to the other host.
		if (System.currentTimeMillis() % 2 == 0) {
			HOST = Consts.Https.ET_SERVER1;
		} else {
			HOST = Consts.Https.ET_SERVER2;
			serverIndex = 1;
		}

	}


	@Override
	protected Object doInBackground(Object... params) {
		Log.v(TAG, "doInBackground()");

		try {
			// Cleared first so the catch below can tell a failed connect (still false) from later
			// errors that happen after buildSocket set it.
			running = false;
			buildSocket();
			// Connected is reported only after buildSocket returned with both streams open.
			general.onTcpConnectChange(1);
			// Blocks here for the life of the connection; read errors are handled inside
			// receivePacket itself.
			receivePacket();
		} catch (Exception ex) {
			Log.e(TAG, "登陆异常:" + ex.getMessage());
			Log.v(TAG, "Consts.Https.ET_SERVER1 = " + Consts.Https.ET_SERVER1);
			Log.v(TAG, "Consts.Https.ET_SERVER2 = " + Consts.Https.ET_SERVER2);
			isOpening = false;
			Log.v(TAG, "running = " + running);
			// A retry on the other server after one second is scheduled only for a failed connect
			// while the network is present; with no network, nothing is scheduled here.
			if (StartService.hasNetwork && !running) {
				new Timer().schedule(new TimerTask() {
					public void run() {
						// only while this is still the service's client
						if (StartService.tCPClient == TCPClient.this) {
							transferServer();
						}
					}
				}, 1000);
				
			}
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Alternates the host and advances the port, then has the service drop and recreate the client
	 * so the next connect uses both. Example: ET_SERVER1 with serverIndex 0 and portIndex 0
	 * becomes ET_SERVER2 with serverIndex 1 and portIndex 1, so the next connect goes to
	 * ET_SERVER2 on port 8080.
	 */
	private void transferServer() {
		Log.v(TAG, "transferServer()");
		Log.v(TAG, "serverIndex = " + serverIndex);
		if (serverIndex % 2 == 0) {
			HOST = Consts.Https.ET_SERVER2;
		} else {
			HOST = Consts.Https.ET_SERVER1;
		}
		serverIndex++;
		// the next attempt also tries the next port
		portIndex++;

		Log.e(TAG, "run() :" + "reexecute()");
		StartService.closeSocket();
		StartService.openSocket();
	}

	/**
	 * Runs on aliveTimer and sends only when no packet went out in the last two minutes, since
	 * every sendPacket refreshes last_time.
	 */
	private void SendKeepAlive() {
		Log.e(TAG, "SendKeepAlive()");
		long time = System.currentTimeMillis();
		Log.v(TAG, "time - last_time = " + (time - last_time));
		if (time - last_time >= 120000) {	// 2 minutes
			KeepAlivePacket kap = KeepAlivePacket.getInstance();
			
			// Type 1 makes sendPacket write the KeepAlivePacket body after the frame header.
			SrvPKTBuf pkt = new SrvPKTBuf( KeepAlivePacket.size, 
		               Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short)1, kap );
			sendPacket( pkt );
		}
	}
		

	
	//-----------------------------------------------------------------------
	//	Close the connection
	//-----------------------------------------------------------------------
	public void close() {
		
		// Listeners hear of the disconnect before teardown, even when no socket was open.
		general.onTcpConnectChange(0);
		
		if (socket != null) {
			// Each stream is closed and nulled before the socket is, so a second call to close
			// finds nothing left to close.
			try {
				
				if (in != null) {
					in.close();
					in = null;
				}
				
				if (out != null) {
					out.close();
					out = null;
				}
				
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if( aliveTimer != null )
		{
			aliveTimer.cancel();
			aliveTimer = null;
		}
		
		// Stops the receive loop and makes sendPacket return -1.
		running = false;
	}
	
	
	//-----------------------------------------------------------------------
	//  Open the connection
	//-----------------------------------------------------------------------
	public void buildSocket() throws UnknownHostException, IOException {
		Log.v(TAG, "buildSocket()");

		Log.v(TAG, "socket = " + socket);

		// Tears down any earlier connection first, which also reports the disconnect and cancels
		// the keep-alive timer.
		close();

		// open SOCKET
		Log.v(TAG, "buildSocket() : HOST = " + HOST);
		Log.v(TAG, "portIndex % 3 = " + (portIndex % 3));

		Log.v(TAG, "open socket");
		// The Socket constructor below blocks until it connects or fails; if it is still pending
		// after three seconds, the watchdog calls transferServer while this attempt keeps waiting.
		isOpening = true;
		// Switch to the other server if the connect takes longer than 3 seconds
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				if (isOpening) {
					Log.v(TAG, "connection time out");
					isOpening = false;
					transferServer();
				}
			}
		}, 3000);
		// Example: portIndex 4 gives 4 % 3 = 1, so this connects on port 8080.
		switch (portIndex % 3) {
		case 0:
			socket = new Socket(HOST, TCP_PORT_DEFAULT);
			break;

		case 1:
			socket = new Socket(HOST, TCP_PORT_ALT1);
			break;

		case 2:
			socket = new Socket(HOST, TCP_PORT_ALT2);
				break;
		default:
			break;
		}
		isOpening = false;
		// Zero lets reads block without limit, so an idle dead link shows up only through TCP
		// keep-alive or a failed read or write.
		socket.setSoTimeout(0);
		socket.setKeepAlive(true);

		// A successful connect also advances the port, so the next build uses the next port in the
		// rotation.
		portIndex++;

		Log.v(TAG, "getInputStream()");
		in = new DataInputStream(socket.getInputStream());
		Log.v(TAG, "getOutputStream()");
		out = new DataOutputStream(socket.getOutputStream());

		// Set last so that sendPacket and the receive loop see running only once both streams
		// exist.
		running = true;
	}

	public void receivePacket() {
		Log.v(TAG, "run()");

		try {
			while (running) {
				
				// 判断是否Socket链接断开
				Log.v(TAG, "run() : socket.isConnected() = " + socket.isConnected());
				if(socket.isConnected()) {
					//判断Socket接口是否关闭
					Log.v(TAG, "run() : socket.isInputShutdown() = " + socket.isInputShutdown());
					if(!socket.isInputShutdown()) {
						SrvPKTBuf pkt = new SrvPKTBuf();
						// Each frame starts with a 12-byte header: a four-byte length, a four-byte
						// signature, a two-byte version and a two-byte type, read big-endian by
						// DataInputStream. The length counts the header too.
						pkt.setLength(in.readInt());
						pkt.setSignature(in.readInt());
						pkt.setVersion(in.readShort());
						pkt.setType(in.readShort());
						
						Log.v(TAG, "run() :  pkt.getLength() = " +  pkt.getLength() );
						Log.v(TAG, "run() :  pkt.getSignature() = " +  pkt.getSignature() );
						Log.v(TAG, "run() :  pkt.getVersion() = " +  pkt.getVersion() );
						Log.v(TAG, "run() :  pkt.getType() = " +  pkt.getType() );
						// One whole packet by its length, so the parsers below, some of which size
						// their reads by available(), see neither part of the next packet nor too little.
						byte[] whole = new byte[pkt.getLength() - 12];
						// Blocks until the whole body has arrived; for example, a length of 40
						// gives a 28-byte body. A length under 12 gives a negative array size, and
						// that exception, like an end of stream, lands in the catch below.
						in.readFully(whole);
						// Shadows the socket stream so every parser below reads only this packet's
						// bytes.
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(whole));
												
						// Each case logs the type and parses the body with the matching packet
						// class.
						switch( pkt.getType() ) {
						case 11:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_INCOMING_MSG" );
							IncomgMsgPacket imsgp = new IncomgMsgPacket();
							imsgp.getPacket(in);
							break;}

						case 27:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_MSG_RESPONSE" );
							MessageResponse mr = new MessageResponse();
							mr.getPacket(in);
							break;}

						case 28:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_MSG_PEER_RESPONSE" );
							MessagePeerResponse mpr = new MessagePeerResponse();
							mpr.getPacket(in);
							break;}

						case 8:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_START_RESPONSE" );
							StartPacketResponse spr = new StartPacketResponse();
							spr.getPacket(in);
							
							// Started only after the server answers the start packet. The first
							// run is immediate and then it repeats every 150 seconds, while
							// SendKeepAlive itself skips any run within two minutes of the last
							// send.
							aliveTimer = new Timer();
							aliveTimer.schedule(new TimerTask() {
								public void run() {
									SendKeepAlive();
								}
							}, 0, 150000);
							break;}
							
						case 22:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_GET_MESSAGES_RESPONSE" );
							GetOfflineMessageResponse golmr = new GetOfflineMessageResponse();
							golmr.getPacket(in);
							
							// Drops whatever bytes the offline-message parser left unread.
							byte[] buffer = new byte[in.available()];
							in.read(buffer);
							break;
						}

						case 24:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_LAST_MESSAGE_ID_RESPONSE" );
							GetOfflineMessageIDResponse golmidr = new GetOfflineMessageIDResponse();
							golmidr.getPacket(in);
							break;
						}

						case 26:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_GET_NEW_MSG_SENDER_RESPONSE" );
							GetNewMsgSenderResponse gnmsr = new GetNewMsgSenderResponse();
							gnmsr.getPacket(in);
							break;
						}

						case 31:{
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_GET_OFFLINE_PEER_RESP_RESPONSE" );
							GetOfflinePeerRespResponse golprr = new GetOfflinePeerRespResponse();
							golprr.getPacket(in);
							break;
						}
								
						case 33: {
							Log.v(TAG, "run() :  pkt.getType() = TYPE_PKT_FTALK_ADD_ACCOUNT_RESPONSE" );
							AddAccountResponse aar = new AddAccountResponse();
							aar.getPacket(in);
							break;
						}
								
						default:
							Log.v(TAG, "run() :  default" );
							// Unknown types are skipped whole, which keeps the stream aligned on
							// the next header.
							byte[] buffer = new byte[in.available()];
							in.read(buffer);
							break;
						}
														
						// Discard whatever is left of the packet (of this packet only)
						byte[] buffer = new byte[in.available()];
						in.read(buffer);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "run() : 读数据异常:" + ex.getMessage());
			Log.v(TAG, "run() : ex.getStackTrace() = " + ex.getStackTrace());
			// Stops the loop. The reconnect five seconds later does not switch host here, but
			// buildSocket has already advanced the port.
			running = false;
			if (StartService.hasNetwork) {
				new Timer().schedule(new TimerTask() {

					public void run() {
						Log.e(TAG, "run() :" + "reexecute()");
						// only while this is still the service's client
						if (StartService.tCPClient == TCPClient.this) {
							StartService.closeSocket();
							StartService.openSocket();
						}
					}
				}, 5000);
				
			}
			ex.printStackTrace();
		}
	}

	
	//-----------------------------------------------------------------------
	//	Outgoing Packet
	//-----------------------------------------------------------------------
	public int sendPacket( Object content )
	{
		Log.v(TAG, "sendMsg() : content = " + content);
		Log.v(TAG, "socket = " + socket + "; running = " + running);

		// Returns -1 before any cast when there is no open connection.
		if (socket == null || !running)
			return -1;
		
		// Callers must pass a SrvPKTBuf; any other type throws ClassCastException here, outside
		// the try.
		SrvPKTBuf pkt = (SrvPKTBuf) content;
		Log.v(TAG, "sendMsg() : pkt.getType() = " + pkt.getType() + " ;pkt.getSignature() = "
				+ pkt.getSignature() + ";pkt.getVersion() = " + pkt.getVersion());
		
		
		// Stays -1 unless the header and body were written and flushed; an IOException leaves it
		// at -1.
		int ret = -1;
		
		// 判断是否Socket链接断开
		Log.v(TAG, "sendMsg() : socket.isConnected() = " + socket.isConnected());
		if(socket.isConnected()) {
			//判断Socket接口是否关闭
			Log.v(TAG, "sendMsg() : socket.isOutputShutdown() = " + socket.isOutputShutdown());
			if(!socket.isOutputShutdown()) {
				try {
					// Stamped before writing, so even a failed write postpones the next
					// keep-alive.
					last_time = System.currentTimeMillis();
					// Writes the frame header. The switch then writes the body object, whose class
					// must match the type or the cast fails.
					pkt.sendPacket(out);
					switch( pkt.getType() ) {
					case 1:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_KEEP_ALIVE" );
						KeepAlivePacket kap = (KeepAlivePacket) pkt.getData();
						kap.sendPacket(out);
						break;
					}

					case 2:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_START" );
						StartPacket sp = (StartPacket) pkt.getData();
						sp.sendPacket(out);
						break;
					}

					case 7:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_MSG" );
						Message msg = (Message) pkt.getData();
						msg.sendPacket(out);
						break;
					}

					case 28:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_MSG_PEER_RESPONSE" );
						MessagePeerResponse mpr = (MessagePeerResponse) pkt.getData();
						mpr.sendPacket(out);
						break;
					}

					case 21:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_GET_MESSAGES" );
						GetOfflineMessage golm = (GetOfflineMessage) pkt.getData();
						golm.sendPacket(out);
						break;
					}

					case 23:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_GET_LAST_MESSAGE_ID" );
						GetLastMessageID glmid = (GetLastMessageID) pkt.getData();
						glmid.sendPacket(out);
						break;
					}

					case 25:{
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_GET_NEW_MSG_SENDER_LIST" );
						GetNewMsgSender gnms = (GetNewMsgSender) pkt.getData();
						gnms.sendPacket(out);
						break;
					}

					case 30: {
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_GET_OFFLINE_PEER_RESP" );
						GetOfflinePeerResp golpr = (GetOfflinePeerResp) pkt.getData();
						golpr.sendPacket(out);
						break;
					}

					case 18: {
						Log.v(TAG, "sendMsg() :  pkt.getType() = TYPE_PKT_FTALK_ADD_ACCOUNT" );
						AddAccount addAccount = (AddAccount) pkt.getData();
						addAccount.sendPacket(out);
						break;
					}

					// Any other type sends only the header.
					default:

					}
					out.flush();
					
					ret = 1;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			ret = -1;
		}
		return ret;
	}



}


// The End of TCPClient.java
