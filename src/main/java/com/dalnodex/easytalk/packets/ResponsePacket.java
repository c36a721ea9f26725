package com.dalnodex.easytalk.packets;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Each implementation reads fields in wire order. Several of them also dispatch callbacks before
 * returning.
 */
public interface ResponsePacket {
	
	/**
	 * getPacket from server
	 * @param dis
	 * @throws IOException 
	 */
	public void getPacket(DataInputStream dis) throws IOException;

}
