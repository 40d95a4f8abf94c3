/*
 * Local storage operations by file name that FileGrabberThread uses to skip, replace and clean up
 * files.
 */
package com.alnoria.rokplayer.util.filegrabber;

import java.io.IOException;

public interface FileHandler {
	public boolean fileExists(String filename);
	public void writeFile(String filename, byte[] bytes) throws IOException;
	public boolean deleteFile(String filename);
	public String[] listFiles();
}
