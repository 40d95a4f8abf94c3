/*
 * Checked exception for encoder failures, optionally carrying a message.
 */
package com.alnoria.rokplayer.android.util.encoder;

public class EncoderException extends Exception {
	
	public EncoderException() {}
	
	public EncoderException(String msg) {
		super(msg);
	}
	
}
