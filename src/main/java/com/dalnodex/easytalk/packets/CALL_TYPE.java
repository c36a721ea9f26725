/*
 * The two call kinds, voice and video.
 */
package com.dalnodex.easytalk.packets;

public enum CALL_TYPE {
	CALL_VOICE, CALL_VIDEO
}
