/*
 * Callbacks invoked on the grabber's worker thread for start or resume, pause and stop positions,
 * each file written, and the final outcome.
 */
package com.alnoria.rokplayer.util.filegrabber;

public interface FileGrabberListener {
	public void onFileGrabbingStarted();
	public void onFileGrabbingStopped(int fileIndex, String filename);
	public void onFileGrabbingPaused(int fileIndex, String filename);
	public void onFileAvailable(int fileIndex, String filename);
	public void onFileGrabbingComplete();
	public void onFileGrabbingCompleteWithErrors();
}
