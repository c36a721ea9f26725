/*
 * Builds the start record from an id, UDID, token and password, each clipped or zero-padded to a
 * fixed width, and writes them back to back.
 */
package com.dalnodex.easytalk.packets;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class StartPacket implements RequestPacket {

	private static final String TAG = "StartPacket";
	
	private char[] id;
	private char[] udid;
	private char[] token;
	private char[] passwd;
	public static final int size = 360;

	public StartPacket(String id, String udid, String token, String passwd) {
		// The widths are 17, 41, 257 and 33 chars, so sendPacket writes 17+41+257+33 = 348 bytes.
		this.id = new char[17];
		this.udid = new char[41];
		this.token = new char[257];
		this.passwd = new char[33];
		// Each copy stops at the shorter of array and string: id "12345" fills 5 slots and leaves
		// 12 zero chars. All four strings must be non-null.
		id.getChars(
				0,
				this.id.length < id.length() ? this.id.length : id.length(),
				this.id, 0);
		udid.getChars(0,
				this.udid.length < udid.length() ? this.udid.length
						: udid.length(), this.udid, 0);
		token.getChars(
				0,
				this.token.length < token.length() ? this.token.length
						: token.length(), this.token, 0);
		passwd.getChars(0,
				this.passwd.length < passwd.length() ? this.passwd.length
						: passwd.length(), this.passwd, 0);
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {

		Log.v(TAG, "id = " + new String(this.id) + "id.length = "
				+ new String(this.id).length());
		Log.v(TAG, "udid = " + new String(this.udid) + "udid.length = "
				+ new String(this.udid).length());
		// new String keeps the zero chars, so these logged lengths equal the array widths, such as
		// 257 for token.
		Log.v(TAG, "token.length = " + new String(this.token).length());
		Log.v(TAG, "token.length = " + new String(this.token).length());
		Log.v(TAG, "passwd.length = " + new String(this.passwd).length());
		// writeBytes sends one low byte per char, so the zero padding is sent as zero bytes.
		dos.writeBytes(new String(this.id));
		dos.writeBytes(new String(this.udid));
		dos.writeBytes(new String(this.token));
		dos.writeBytes(new String(this.passwd));

	}

	public char[] getId() {
		return id;
	}

	public void setId(char[] id) {
		this.id = id;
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
}
