/*
 * Checked exception for a channel configuration that could not be written to storage.
 */
package com.alnoria.rokplayer.android.channels.update;

public class StorageException extends Exception {

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
