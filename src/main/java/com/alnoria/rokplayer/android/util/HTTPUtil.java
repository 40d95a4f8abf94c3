/*
 * Implements HTTPClient on Apache HttpClient: GET and form POST each build a request, then
 * doHTTPRequest runs it on a new DefaultHttpClient, copies the status code and full body into an
 * HTTPResponse and shuts the client down. Any status code is returned rather than thrown; protocol
 * and I/O failures become HTTPException carrying the exception's text.
 */
package com.alnoria.rokplayer.android.util;

import com.alnoria.rokplayer.util.http.HTTPClient;
import com.alnoria.rokplayer.util.http.HTTPException;
import com.alnoria.rokplayer.util.http.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HTTPUtil implements HTTPClient {
    
    public HTTPUtil()
    {
    }

    public HTTPResponse doHTTPGet( String url ) throws HTTPException
    {
        HttpGet httpGetRequest = new HttpGet(url);
        return doHTTPRequest(httpGetRequest);
    }
    
    public HTTPResponse doHTTPPost( String url, Hashtable postParams ) throws HTTPException
    {
        HttpPost httpPostRequest = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        
        // Hashtable enumeration order is unspecified, so form fields may be sent in any order;
        // every value must be a String or the cast throws ClassCastException.
        for (Enumeration<String> keys = postParams.keys(); keys.hasMoreElements();)
        {
            String key = keys.nextElement();
            String value = (String) postParams.get(key);
            nameValuePairs.add(new BasicNameValuePair(key, value));
        }

        
        try
        {
            // Form-encodes the pairs with UrlEncodedFormEntity's default charset.
            httpPostRequest.setEntity( new UrlEncodedFormEntity(nameValuePairs) );
        }
        catch (UnsupportedEncodingException e)
        {
            throw new HTTPException( e.toString() );
        }

        return doHTTPRequest( httpPostRequest );
    }
    
    private HTTPResponse doHTTPRequest( HttpUriRequest httpRequest ) throws HTTPException
    {
        // A new client for each request, shut down in finally, so no connections are kept between
        // calls.
        HttpClient httpClient = new DefaultHttpClient();
        HTTPResponse httpResponse = new HTTPResponse();

        byte [] body;
        try
        {
            HttpResponse response = httpClient.execute(httpRequest);
            httpResponse.setStatusCode( response.getStatusLine().getStatusCode() );

            HttpEntity httpEntity = response.getEntity();
            if (httpEntity == null)
            {
                // A response without a body is treated as a failure, whatever its status.
                throw new HTTPException( "No content: " + response.getStatusLine() );
            }
            
            InputStream is = httpEntity.getContent();
            
            // read it into byte buffer
            DataInputStream dis = new DataInputStream( is );
            // when the length is unknown, read the data byte by byte
            if (httpEntity.getContentLength() == -1)
            {
               int ch;
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               while((ch = dis.read()) != -1) 
               {
                  baos.write(ch);
               }
               baos.flush();
               body = baos.toByteArray();
               baos.close();
            }
            else
            {
               // A declared length reads exactly that many bytes; a stream that ends sooner makes
               // readFully throw EOFException, reported as HTTPException.
               body = new byte[(int)httpEntity.getContentLength()];
               dis.readFully( body );
            }
            is.close();
            
        }
        catch (ClientProtocolException e)
        {
            throw new HTTPException( e.toString() );
        }
        catch (IOException e)
        {
            throw new HTTPException( e.toString() );
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }

        // body is set on every path that reaches here, since both read branches assign it and
        // every failure throws.
        httpResponse.setContent( body );
        return httpResponse;
    }

}
