/*
 * Carries a header together with the body packet that the caller writes next. length is stored
 * exactly as given and never computed, so a caller sending a 20-byte body must set it to 32.
 * DataOutputStream writes the fields big-endian.
 */
package com.dalnodex.easytalk.packets;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server packet: 12-byte header (length incl. header, signature, version, type) plus the body
 * object. sendPacket writes the header only; TCPClient writes the body after it.
 */
public class SrvPKTBuf implements RequestPacket {
	private int length;
	private int signature;
	private short version;
	private short type;
	/**
	 * The body packet, returned by getData. The no-argument constructor leaves it null, and no
	 * setter exists.
	 */
	private RequestPacket data;

	public SrvPKTBuf() {
	}

	public SrvPKTBuf(int length, int signature, short version, short type, RequestPacket data) {
		this.length = length;
		this.signature = signature;
		this.version = version;
		this.type = type;
		this.data = data;
	}

	@Override
	public void sendPacket(DataOutputStream dos) throws IOException {
		// These four writes define the header layout, and the order must match what the receiving
		// side parses.
		dos.writeInt(length);
		dos.writeInt(signature);
		dos.writeShort(version);
		dos.writeShort(type);
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getSignature() {
		return signature;
	}

	public void setSignature(int signature) {
		this.signature = signature;
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public RequestPacket getData() {
		return data;
	}
}
