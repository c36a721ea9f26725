/*
 * Contract for packets that write their own body to an output stream.
 */
package com.dalnodex.easytalk.packets;

import java.io.DataOutputStream;
import java.io.IOException;

public interface RequestPacket {
	
	
	/** 
	 *  send packet to server
	 * 
	 * */
	public void sendPacket(DataOutputStream dos) throws IOException;
	
}
