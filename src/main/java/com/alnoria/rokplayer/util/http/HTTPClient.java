/*
 * Declares GET and POST operations that return an HTTPResponse or throw HTTPException.
 */
package com.alnoria.rokplayer.util.http;

import java.util.Hashtable;

public interface HTTPClient {
	public HTTPResponse doHTTPGet(String _url) throws HTTPException;
	public HTTPResponse doHTTPPost(String _url, 
			Hashtable _parameters) throws HTTPException;
}
