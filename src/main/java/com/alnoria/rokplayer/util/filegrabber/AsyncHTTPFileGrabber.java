/*
 * Static entry point that keeps at most one FileGrabberThread in a shared field and passes pause
 * and stop on to it. getFiles starts a new grab only when the current one is not running. resume
 * wakes an unfinished grab with a new listener, or else starts a fresh grab with the given
 * arguments.
 */
package com.alnoria.rokplayer.util.filegrabber;

import com.alnoria.rokplayer.util.http.HTTPClient;
import com.alnoria.rokplayer.util.log.Logger;

public class AsyncHTTPFileGrabber {
	
	private static FileGrabberThread fileGrabberThread = null;
	
	public static void getFiles(String serverPath, String[] filenames, HTTPClient httpClient, FileHandler fileHandler, FileGrabberListener fileGrabberListener, Logger logger, boolean onlyMissingFiles) {
		if (isRunning() == false) {
			// A paused grab is stopped, so its worker ends instead of waiting for good.
			stop();
			fileGrabberThread = new FileGrabberThread(serverPath, filenames, httpClient, fileHandler, fileGrabberListener, logger, onlyMissingFiles);
			fileGrabberThread.start();
		}
	}
	
	public static void pause() {
		if (fileGrabberThread != null) {
			fileGrabberThread.pause();
		}
	}
	
	public static void resume(String serverPath, String[] filenames, HTTPClient httpClient, FileHandler fileHandler, FileGrabberListener fileGrabberListener, Logger logger, boolean onlyMissingFiles) {
		// A paused grab is not finished, so it is woken and keeps its original files and settings;
		// only the listener is replaced.
		if (fileGrabberThread != null && fileGrabberThread.isFinished() == false) {
			fileGrabberThread.resume(fileGrabberListener);
		} else {
			getFiles(serverPath, filenames, httpClient, fileHandler, fileGrabberListener, logger, onlyMissingFiles);
		}
	}
	
	public static void stop() {
		if (fileGrabberThread != null) {
			fileGrabberThread.stop();
		}
	}
	
	public static boolean isRunning() {
		return (fileGrabberThread != null ? fileGrabberThread.isRunning() : false);
	}
	
}
