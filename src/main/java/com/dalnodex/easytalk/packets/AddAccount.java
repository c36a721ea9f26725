/*
 * Builds an account-registration request and writes it as a fixed-layout binary packet. The
 * constructor copies most strings into fixed-size char arrays, cutting long ones and leaving the
 * unused slots zero. The name, first name and last name stay as Strings. sendPacket writes every
 * field in a fixed order, with shorts and ints in big-endian order. AddAccountSync fills the
 * request from app-wide values and wraps it in SrvPKTBuf with command 0x12. It sends through the
 * shared TCP client, or, when there is none, asks the service to open a socket and tells the
 * registration screen.
 */
package com.dalnodex.easytalk.packets;

import android.os.Message;
import android.util.Log;

import com.rallanex.asip.general.TCPClient;
import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.Consts;
import com.dalnodex.easytalk.R;
import com.dalnodex.easytalk.RegActivity;
import com.dalnodex.easytalk.Start;
import com.dalnodex.easytalk.StartService;

import java.io.DataOutputStream;
import java.io.IOException;

public class AddAccount implements RequestPacket {
	private short prodid;
	private short type;
	private int localaccid;
	/**
	 * Each array length is the exact number of bytes sendPacket writes for that field. For
	 * example, id always takes 17 bytes.
	 */
	private char[] id = new char[17];
	private char[] fbid = new char[17];
	private String name;
	private char[] ring = new char[33];
	private char[] phonenum = new char[41];
	private String firstname;
	private String lastname;
	private char[] email = new char[321];
	private char[] udid = new char[41];
	private char[] token = new char[257];
	private char[] passwd = new char[33];
	private int passcode;
	
	/**
	 * Every String argument must be non-null, since each one has its length or chars read.
	 */
	public AddAccount(short prodid, short type, int localaccid, String id,
			String fbid, String name, String ring, String phonenum,
			String firstname, String lastname, String email, String udid,
			String token, String passwd, int passcode) {
		this.prodid = prodid;
		this.type = type;
		this.localaccid = localaccid;
		// Copies min(17, length) chars. "12345" fills slots 0 to 4 and leaves 12 zero chars. A
		// 20-char id keeps its first 17 chars and ends with no zero.
		id.getChars(0, (this.id.length<id.length())?this.id.length:id.length(), this.id, 0);
		fbid.getChars(0, (this.fbid.length<fbid.length())?this.fbid.length:fbid.length(), this.fbid, 0);
		// name, firstname and lastname stay Strings, cut to 16, 32 and 32 chars. sendPacket cuts
		// their encoded bytes to 16, 32 and 32 at a character boundary and pads them to 17, 33, 33.
		if (name.length()>16) {
			this.name = name.substring(0, 16);
		} else {
			this.name = name;
		}
		ring.getChars(0, (this.ring.length<ring.length())?this.ring.length:ring.length(), this.ring, 0);
		phonenum.getChars(0, (this.phonenum.length<phonenum.length())?this.phonenum.length:phonenum.length(), this.phonenum, 0);
		
		if (firstname.length()>32) {
			this.firstname = firstname.substring(0, 32);
		} else {
			this.firstname = firstname;
		}
		
		if (lastname.length()>32) {
			this.lastname = lastname.substring(0, 32);
		} else {
			this.lastname = lastname;
		}
		
		email.getChars(0, (this.email.length<email.length())?this.email.length:email.length(), this.email, 0);
		udid.getChars(0, (this.udid.length<udid.length())?this.udid.length:udid.length(), this.udid, 0);
		token.getChars(0, (this.token.length<token.length())?this.token.length:token.length(), this.token, 0);
		passwd.getChars(0, (this.passwd.length<passwd.length())?this.passwd.length:passwd.length(), this.passwd, 0);
		this.passcode = passcode;
	}
	
	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		Log.v(TAG, "addAccount.getProdid() = " + this.prodid);
		dos.writeShort(this.prodid);
		Log.v(TAG, "addAccount.getType() = " + this.type);
		dos.writeShort(this.type);
		Log.v(TAG, "addAccount.getLocalaccid() = " + this.localaccid);
		dos.writeInt(this.localaccid);
		Log.v(TAG, "addAccount.getId() = " + new String(this.id));
		// writeBytes writes only the low byte of each char, so a char array field becomes exactly
		// its length in bytes.
		dos.writeBytes(new String(this.id));
		Log.v(TAG, "addAccount.getFbid() = " + new String(this.fbid));
		dos.writeBytes(new String(this.fbid));
		Log.v(TAG, "addAccount.getName() = " + this.name);
		writeText(dos, name, 17);
		Log.v(TAG, "addAccount.getRing() = " + new String(this.ring));
		dos.writeBytes(new String(this.ring));
		Log.v(TAG, "addAccount.getPhonenum() = " + new String(this.phonenum));
		dos.writeBytes(new String(this.phonenum));
		Log.v(TAG, "addAccount.getFirstname() = " + this.firstname);
		writeText(dos, firstname, 33);
		Log.v(TAG, "addAccount.getLastname() = " + this.lastname);
		writeText(dos, lastname, 33);
		Log.v(TAG, "addAccount.getEmail() = " + new String(this.email));
		dos.writeBytes(new String(this.email));
		Log.v(TAG, "addAccount.getUdid() = " + new String(this.udid));
		dos.writeBytes(new String(this.udid));
		Log.v(TAG, "addAccount.getToken() = " + new String(this.token));
		dos.writeBytes(new String(this.token));
		// The password and passcode are logged as *** while their real values go into the packet.
		Log.v(TAG, "addAccount.getPasswd() = ***");
		dos.writeBytes(new String(this.passwd));
		Log.v(TAG, "addAccount.getPasscode() = ***");
		// One fixed byte is written before the passcode int.
		dos.write(0x30);
		dos.writeInt(this.passcode);
	}
	
	// UTF-8 bytes of s, cut to size-1 without splitting a character, zero-padded to size.
	private static void writeText(DataOutputStream dos, String s, int size) throws IOException {
		byte[] b = s.getBytes();
		int n = Math.min(b.length, size - 1);
		// This backs off past UTF-8 continuation bytes (10xxxxxx) so the cut never splits a
		// character. For example, at size 17 a name of six 3-byte characters is 18 bytes. Then n
		// starts at 16, b[16] is a continuation byte so n becomes 15, and b[15] starts a
		// character, so 15 bytes are written.
		while (n > 0 && n < b.length && (b[n] & 0xC0) == 0x80) {
			n--;
		}
		dos.write(b, 0, n);
		// Zero padding brings the field to exactly size bytes. For example, 15 bytes of text plus
		// 2 zeros makes 17.
		dos.write(new byte[size - n]);
	}
	
	/**
	 * The size passed to SrvPKTBuf: the 856 body bytes plus 12. The other request packets use the
	 * same 12-byte gap.
	 */
	public static final int size = 868;
	public static final String TAG = "AddAccount";
	/**
	 * Returns the client's sendPacket result. Returns -1 when there is no connection, after
	 * starting a reconnect and alerting the registration screen.
	 */
	public static int AddAccountSync(String accountid, int type,
			int local_acc_id, String displayname, String ringfile,
			String phonenum, String first_name, String last_name, String email,
			String passwd, int passcode) {
		Log.v(TAG, "AddAccount: AddAccountSync() ---> accountid = " + accountid);
		// The product id is parsed from general.product_type with Short.parseShort, so a
		// non-numeric value throws NumberFormatException. The second id is always "0".
		AddAccount addAccount = new AddAccount(Short.parseShort(general.product_type), (short) type, local_acc_id,
				accountid, "0", displayname, ringfile,
				phonenum, first_name, last_name, email, StartService.UDID,
				general.device_token, passwd, passcode);
		Log.v(TAG, "UDID = " + StartService.UDID);
		SrvPKTBuf pkt = new SrvPKTBuf(size, Consts.Pkt.FBTALK_SIG, Consts.Pkt.FBTALK_VER, (short)0x12, addAccount);
		// With no client, nothing is sent; the call only triggers recovery and reports -1.
		if (StartService.tCPClient!=null) {
			return StartService.tCPClient.sendPacket(pkt);
		} else {
			if (Start.hasInternet(StartService.context)) {
				// A socket open is requested only when the device is online and no open is already
				// running.
				if (!TCPClient.isOpening) {
					Message msg = new Message();
					msg.arg1 = StartService.OPEN_SOCKET;
					StartService.mHandler.sendMessage(msg);
				}
			}
			// Ends the registration progress dialog, if one is showing, before the
			// connection-problem dialog is shown.
			if (RegActivity.register_progressDialog!=null) {
				RegActivity.register_progressDialog.dismiss();
				RegActivity.register_progressDialog = null;
			}
			if (RegActivity.regActivity!=null) {
				Consts.Methods.showDialog(RegActivity.regActivity, RegActivity.regActivity.getText(R.string.Attention).toString(), RegActivity.regActivity.getText(R.string.Attention_4).toString());
			}
		}
		return -1;
	}
	
	public short getProdid() {
		return prodid;
	}

	public void setProdid(short prodid) {
		this.prodid = prodid;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public int getLocalaccid() {
		return localaccid;
	}

	public void setLocalaccid(int localaccid) {
		this.localaccid = localaccid;
	}

	/**
	 * Getters return the internal arrays and Strings themselves, not copies.
	 */
	public char[] getId() {
		return id;
	}

	/**
	 * Setters store the array as given. sendPacket writes its full length, so an array of any
	 * length other than 17 shifts every later field.
	 */
	public void setId(char[] id) {
		this.id = id;
	}

	public char[] getFbid() {
		return fbid;
	}

	public void setFbid(char[] fbid) {
		this.fbid = fbid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public char[] getRing() {
		return ring;
	}

	public void setRing(char[] ring) {
		this.ring = ring;
	}

	public char[] getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(char[] phonenum) {
		this.phonenum = phonenum;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public char[] getEmail() {
		return email;
	}

	public void setEmail(char[] email) {
		this.email = email;
	}

	public char[] getUdid() {
		return udid;
	}

	public void setUdid(char[] udid) {
		this.udid = udid;
	}

	public char[] getToken() {
		return token;
	}

	public void setToken(char[] token) {
		this.token = token;
	}

	public char[] getPasswd() {
		return passwd;
	}

	public void setPasswd(char[] passwd) {
		this.passwd = passwd;
	}

	public int getPasscode() {
		return passcode;
	}

	public void setPasscode(int passcode) {
		this.passcode = passcode;
	}
}
