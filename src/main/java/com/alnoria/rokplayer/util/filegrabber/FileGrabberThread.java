/*
 * Downloads a list of files from a server path one by one on its own thread, writes each through a
 * FileHandler and reports progress to a FileGrabberListener. Control calls from other threads only
 * change the shared status and stopping fields. The worker reads status at the top of each file,
 * so pause and stop take effect between files. A paused worker blocks on the Thread object's
 * monitor until resume or stop notifies it. After a run with no failures, local files that were
 * neither downloaded nor skipped as existing are deleted.
 */
package com.alnoria.rokplayer.util.filegrabber;

import com.alnoria.rokplayer.util.http.HTTPClient;
import com.alnoria.rokplayer.util.http.HTTPException;
import com.alnoria.rokplayer.util.http.HTTPResponse;
import com.alnoria.rokplayer.util.log.Logger;

import java.io.IOException;
import java.util.Hashtable;

public class FileGrabberThread implements Runnable {

	private static final String TAG = "FileGrabberThread";
	private static final int STATUS_RUNNING = 0;
	private static final int STATUS_PAUSED = 1;
	private static final int STATUS_STOPPED_MANUALLY = 2;
	private static final int STATUS_FINISHED = 3;
	private static final int STATUS_FINISHED_WITH_ERRORS = 4;

	private static final int HTTP_RESPONSE_STATUS_OK = 200;

	private Thread thread = null;
	private String serverLocation = null;
	private String[] filenames = null;
	private HTTPClient httpClient = null;
	private FileHandler fileHandler = null;
	private FileGrabberListener fileGrabberListener = null;
	private Logger logger = null;

	/**
	 * Starts as finished, so isFinished is true and isRunning false until start sets RUNNING.
	 */
	private volatile int status = STATUS_FINISHED;
	/**
	 * Index of the file being processed, -1 when no run is active; pause and stop return it.
	 */
	private int fileId = -1;
	private boolean onlyMissingFiles = false;
	private boolean fileDownloadFailed = false;
	/**
	 * Set by stop so that a worker woken from pause does not switch back to RUNNING.
	 */
	private volatile boolean stopping = false;

	private Hashtable downloadedFiles = null;

	protected FileGrabberThread(String serverLocation, String[] filenames,
			HTTPClient httpClient, FileHandler fileHandler,
			FileGrabberListener fileGrabberListener, Logger logger,
			boolean onlyMissingFiles) {
		this.serverLocation = serverLocation;
		this.filenames = filenames;
		this.httpClient = httpClient;
		this.fileHandler = fileHandler;
		this.fileGrabberListener = fileGrabberListener;
		this.logger = logger;
		this.onlyMissingFiles = onlyMissingFiles;
	}

	/**
	 * Only the first call creates and starts a thread; later calls do nothing.
	 */
	protected void start() {
		if (thread == null) {
			status = STATUS_RUNNING;
			thread = new Thread(this);
			thread.start();
		}
	}

	protected int stop() {
		stopping = true;

		/*
		 * A paused thread is woken up so that it sees the stopped status,
		 * a running one just picks up the new status
		 */
		if (thread != null && status == STATUS_PAUSED) {
			status = STATUS_STOPPED_MANUALLY;
			synchronized (thread) {
				thread.notify();
			}
		} else {
			status = STATUS_STOPPED_MANUALLY;
		}

		return fileId;
	}

	/**
	 * Only sets the flag; the worker finishes the current file and pauses when it next checks
	 * status.
	 */
	protected int pause() {
		status = STATUS_PAUSED;
		return fileId;
	}

	protected void resume(FileGrabberListener fileGrabberListener) {
		// The listener is replaced even if the worker is not paused; notify is sent only when it
		// is paused. The status goes back to RUNNING, so a worker that has not reached its wait
		// yet does not wait.
		this.fileGrabberListener = fileGrabberListener;
		if (thread != null && status == STATUS_PAUSED) {
			synchronized (thread) {
				status = STATUS_RUNNING;
				thread.notify();
			}
		}
	}

	protected boolean isRunning() {
		return (status == STATUS_RUNNING);
	}

	protected boolean isFinished() {
		return (status == STATUS_STOPPED_MANUALLY || status == STATUS_FINISHED || status == STATUS_FINISHED_WITH_ERRORS);
	}

	@Override
	public void run() {
		String filename = null;
		downloadedFiles = new Hashtable();

		fileGrabberListener.onFileGrabbingStarted();
		status = STATUS_RUNNING;

		logger.logDebug(TAG, "Number of files to grab: " + filenames.length);

		fileLoop: for (fileId = 0; fileId < filenames.length; fileId++) {
			if (isRunning()) {
				try {
					filename = filenames[fileId];

					// With onlyMissingFiles set, files already present are skipped but still
					// recorded, so removeUnusedFiles keeps them.
					if (onlyMissingFiles == false || fileHandler.fileExists(filename) == false) {
						logger.logDebug(TAG, "Grabbing: " + serverLocation + "/" + filename);
						HTTPResponse response = httpClient.doHTTPGet(serverLocation + "/" + filename);
						logger.logDebug(TAG, "Grabbing response.status(): " + response.getStatusCode());
						
						if (response.getStatusCode() == HTTP_RESPONSE_STATUS_OK) {
							byte[] fileBytes = response.getContent();
							boolean deleted = fileHandler.deleteFile(filename);
							logger.logDebug(TAG, filename + " deleted=" + deleted);
							logger.logDebug(TAG, "Writing: " + filename + ", fileBytes.length: " + fileBytes.length);
							fileHandler.writeFile(filename, fileBytes);						
							fileGrabberListener.onFileAvailable(fileId, filename);
							// Remember which files has been downloaded
							downloadedFiles.put(filename, filename);
						} else {
							// A non-200 response marks the run as failed, but the loop goes on
							// with the next file.
							fileDownloadFailed = true;
						}
					} else {
						logger.logDebug(TAG, "Skipping: " + serverLocation + "/" + filename + ", already exists and onlyMissingFiles = " + onlyMissingFiles);
						// The file exists which means that it has been downloaded previously
						downloadedFiles.put(filename, filename);
					}

				} catch (HTTPException e) {
					fileDownloadFailed = true;
					logger.logError(TAG, "HTTPException while grabbing:"
							+ filename, e);
				} catch (IOException e) {
					fileDownloadFailed = true;
					logger.logError(TAG, "IOException while grabbing:"
							+ filename, e);
				}
			} else {
				switch (status) {
				case STATUS_PAUSED:
					logger.logDebug(TAG, "Paused");
					try {
						fileGrabberListener.onFileGrabbingPaused(fileId,
								filenames[fileId]);
						// Stepping back makes the loop retry the same file after resuming: paused
						// at index 3, fileId becomes 2 and the loop's increment brings it back to
						// 3.
						fileId--;
						synchronized (thread) {
							// Blocks until resume or stop calls notify on the same Thread object,
							// unless one of them has already changed the status.
							if (status == STATUS_PAUSED) {
								thread.wait();
							}
						}
						logger.logDebug(TAG, "Resumed");
						// After stop, status stays STOPPED_MANUALLY, so the retried iteration
						// takes the break below.
						if (stopping == false) {
							status = STATUS_RUNNING;
							fileGrabberListener.onFileGrabbingStarted();
						}
					} catch (InterruptedException iex) {
						logger.logError(TAG, "Interrupted", iex);
					}
					break;
				case STATUS_STOPPED_MANUALLY:
					logger.logDebug(TAG, "Stopped");
					break fileLoop;
				}
			}
		}

		// Any failure gives the with-errors callback and skips the cleanup of unused files.
		if (status != STATUS_STOPPED_MANUALLY) {
			if (fileDownloadFailed) {
				status = STATUS_FINISHED_WITH_ERRORS;
				fileGrabberListener.onFileGrabbingCompleteWithErrors();
			} else {
				status = STATUS_FINISHED;
				fileGrabberListener.onFileGrabbingComplete();
				
				// Delete local files which were not part of this grab
				removeUnusedFiles();
			}
		} else {
			// Reports the index reached and the last file name handled before the stop.
			fileGrabberListener.onFileGrabbingStopped(fileId, filename);
		}

		fileId = -1;
		stopping = false;
		
		// Free memory
		downloadedFiles = null;		
	}
	
	/**
	 * Removes unused files. A local file is considered unused if it's 
	 * not among the files grabbed or skipped in this run
	 */
	private void removeUnusedFiles() {
		// Example: with local files a, b and c and only a and b recorded in this run, c is
		// deleted; a null listing deletes nothing.
		String[] files = fileHandler.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				/* Check if the local file is among the downloaded files */
				String file = files[i];
				if (downloadedFiles.get(file) == null) {
					logger.logDebug(TAG, "Removing unused file: " + file);
					fileHandler.deleteFile(file);
				}
			}
		}
	}
}
