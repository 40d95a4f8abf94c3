/*
 * Checked exception wrapping the error that made a server reply or stored file unusable.
 */
package com.alnoria.rokplayer.android.channels.update;

public class XMLParserException extends Exception {

	public XMLParserException(Throwable cause) {
		super(cause);
	}
}
