/*
 * Declares leveled logging calls from verbose through fatal, each taking a tag and a message, plus
 * an overload per level that also takes a Throwable.
 */
package com.alnoria.rokplayer.util.log;

public interface Logger {
	public void logDebug(String _tag, String _message);

	public void logInfo(String _tag, String _message);

	public void logWarn(String _tag, String _message);

	public void logError(String _tag, String _message);

	public void logVerbose(String _tag, String _message);

	public void logFatal(String _tag, String _message);

	/**
	 * Each level repeats here with a Throwable argument, for reporting an exception together with
	 * its message.
	 */
	public void logDebug(String _tag, String _message,
			Throwable _exception);

	public void logInfo(String _tag, String _message,
			Throwable _exception);

	public void logWarn(String _tag, String _message,
			Throwable _exception);

	public void logError(String _tag, String _message,
			Throwable _exception);

	public void logVerbose(String _tag, String _message,
			Throwable _exception);

	public void logFatal(String _tag, String _message,
			Throwable _exception);
}
