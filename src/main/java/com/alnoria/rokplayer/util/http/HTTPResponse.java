/*
 * The status code and body of one HTTP exchange, filled by an HTTPClient implementation.
 */
package com.alnoria.rokplayer.util.http;

public class HTTPResponse {

	private int statusCode;

	private byte[] content;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
