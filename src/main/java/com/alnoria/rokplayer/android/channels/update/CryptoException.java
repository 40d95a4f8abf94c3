/*
 * Checked exception wrapping the error that made a server reply or stored file unusable.
 */
package com.alnoria.rokplayer.android.channels.update;

public class CryptoException extends Exception {

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
