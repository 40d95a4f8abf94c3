/*
 * Runs the subscribe web-service exchanges through one shared instance: fetching the option list,
 * creating a subscription and cancelling one. Each public process method reads the stored username
 * preference and posts form fields with a helper. It then passes the raw body through Hex.decode
 * and CryptoUtil.decrypt, parses the result with a SAX handler, and turns the stage that failed
 * into a negative status code. A parsed SubscribeConfig replaces the held copy only when its user
 * is valid, so a failed call leaves earlier data in place. The getters read those held copies and
 * return empty or false values until the matching call has succeeded.
 */
package com.alnoria.rokplayer.android.subscribe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.channels.update.CryptoException;
import com.alnoria.rokplayer.android.channels.update.XMLParserException;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.util.CryptoUtil;
import com.alnoria.rokplayer.android.util.encoder.EncoderException;
import com.alnoria.rokplayer.android.util.encoder.Hex;
import com.alnoria.rokplayer.util.http.HTTPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
  This is a singleton class to manage subscriptions
 */

public class SubscribeManager {

    private static final String TAG = "SubscribeManager";

    //Error Codes
    public static final int STATUS_FAILED = 0;

    //Subscribe Service Error Codes
    public static final int STATUS_FAILED_NOT_CONNECTED = -100;
    /**
     * Local failure codes from here to -105 are set by the catch blocks of the process methods;
     * -101 marks a reply that parsed but had no valid user.
     */
    public static final int STATUS_FAILED_INVALID_USER_DETAILS = -101;
    public static final int STATUS_FAILED_UNABLE_TO_CONNECT_TO_SERVER = -102;
    public static final int STATUS_FAILED_UNABLE_TO_DECODE_RESPONSE = -103;
    public static final int STATUS_FAILED_UNABLE_TO_DECRYPT_RESPONSE = -104;
    public static final int STATUS_FAILED_UNABLE_TO_PARSE_RESPONSE = -105;
    

    //SIA Error Responses
    public static final int STATUS_SERVER_UNKNOWN_ERROR_CONDITION = -1;
    /**
     * This class never assigns the codes from here to -20; a process method returns one only when
     * the parsed reply's subscription code holds it, since that code is passed back unchanged.
     */
    public static final int STATUS_SERVER_BAD_SUBSCRIPTION_REQUEST = -2;
    public static final int STATUS_SERVER_DUPLICATE_ACTIVE_SUBSCRIPTION = -3;
    public static final int STATUS_SOAP_FAULTED_METHOD_CALL = -4;
	public static final int STATUS_SOAP_TRANSPORT_ERROR = -5;
	public static final int STATUS_SIA_UNKNOWN_RESPONSE_CODE = -6;
	public static final int STATUS_SIA_ACCESS_DENIED = -7;
	public static final int STATUS_SIA_ILLEGAL_RATING_ID = -8;
	public static final int STATUS_SIA_SUPPLIED_TRANSACTION_ID_IN_USE = -9;
	public static final int STATUS_SIA_FATAL_ERROR = -10;
	public static final int STATUS_SIA_RATING_ID_OVERUSED = -11;
	
	public static final int STATUS_SIA_SUBSCRIPTION_ALREADY_ACTIVE = -12;
	public static final int STATUS_SIA_INSUFFICIENT_FUNDS = -13;
	public static final int STATUS_SERVER_FAILED_PROVISIONING_ROKTV_SERVICE = -14;
	public static final int STATUS_SIA_INVALID_SIA_TRANSACTION_ID = -15;

	public static final int STATUS_SIA_CANCELLATION_REQUEST_FAILED	= -16;
	public static final int STATUS_SIA_SUBSCRIPTION_ALREADY_CANCELLED = -17;
	public static final int STATUS_SERVER_UNABLE_TO_LOCATE_SIA_TRANSACTION_ID = -18;
	public static final int STATUS_SERVER_FAILED_DEPROVISIONING_ROKTV_SERVICE = -19;
	public static final int STATUS_SIA_UNKNOWN_SUBSCRIBER = -20;
	
	//Success Code
	public static final int STATUS_SERVER_SUCCESS = 1;
			
	//Request parameter names and values
    private static final String MSISDN 			= "m";
    /**
     * Field names and value shared by the three request builders; the MSISDN field is added only
     * when the stored username is non-empty.
     */
    private static final String VERSION 		= "v";
    private static final String ENCRYPTION 		= "encryption";
    private static final String AES 			= "aes";
    
    /**
     * Set only by retrieveSubscribeOptionsList; backs the option-list, header, footer, option id
     * and options expiry getters.
     */
    private SubscribeConfig subscribeOptionsConfig = null;
    /**
     * Set only by processSubscription; backs isSubscriptionRecurring and getSubscriptionExpiry.
     */
    private SubscribeConfig subscribeConfig = null;
    /**
     * Set only by processCancellation.
     */
    private SubscribeConfig subscribeCancelConfig = null;
    
    private static SubscribeManager _instance;

    private SubscribeManager() {

    }

    //Access to singleton instance of SubscribeManager
    public static SubscribeManager getInstance() {
        // The first check avoids taking the lock once the instance exists; buildInstance checks
        // again under the class lock.
        if (_instance == null) {
        	buildInstance();
        }
        return _instance;
   }
    
    private static synchronized void buildInstance(){
    	// A caller that waited for the lock finds the instance already built by the first caller
    	// and does not replace it.
    	if (_instance == null) {
    		_instance = new SubscribeManager();
    	}
    }

    public void init(Context context) {

    }
    
    /**
     * Asks the server to subscribe the stored user to subscriptionOptionId. Returns the reply's
     * subscription code, -101 when the reply parsed without a valid user, or -102 to -105 for the
     * stage that failed.
     */
    public int processSubscription(Context context, String subscriptionOptionId) {
    	int statusCode = STATUS_FAILED;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// A missing username preference gives an empty string, and the request helpers then leave
    	// out the m field entirely.
    	String msisdn = prefs.getString(context.getString(R.string.username), ""); 

		try {
			// Each stage consumes the previous stage's bytes, and the first stage to throw decides
			// the code: a network error in the post gives HTTPException and -102, while a body
			// rejected by Hex.decode gives -103.
			byte[] subscribeResponse = getSubscriptionResponseFromServer(ApplicationConfig.getSubscribeURL(context), subscriptionOptionId, msisdn, ApplicationConfig.getVersion(context));
			byte[] decodedSubscribeResponse = Hex.decode(subscribeResponse);
			byte[] decryptedSubscribeResponse = CryptoUtil.decrypt(decodedSubscribeResponse);
			SubscribeConfig updatedSubscribeConfig = parseSubscription(decryptedSubscribeResponse);
    		// Runs only after every stage has succeeded; on an exception control jumps to a catch
    		// first and this log is skipped.
    		Log.d(TAG, "subscribeResponse=" + new String(subscribeResponse));
    		// Only a valid reply replaces subscribeConfig; if the handler never set a code, the
    		// value returned is 0, the same as STATUS_FAILED.
    		if (updatedSubscribeConfig.isValidUser() == true) {
    			subscribeConfig = updatedSubscribeConfig;
    			statusCode = subscribeConfig.getSubscriptionCode();
			} else {
                statusCode = STATUS_FAILED_INVALID_USER_DETAILS;
			}
		} catch (HTTPException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_CONNECT_TO_SERVER;
		} catch (EncoderException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_DECODE_RESPONSE;
		} catch (CryptoException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_DECRYPT_RESPONSE;
		} catch (XMLParserException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_PARSE_RESPONSE;
		}
		
    	return statusCode;
    }

    /**
     * Same pipeline as processSubscription, but with the cancel request and parseCancellation; a
     * valid reply is stored in subscribeCancelConfig and its code is returned.
     */
    public int processCancellation(Context context, String subscriptionOptionId) {
    	int statusCode = STATUS_FAILED;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String msisdn = prefs.getString(context.getString(R.string.username), ""); 

		try {
			byte[] cancelSubscribeResponse = getCancelResponseFromServer(ApplicationConfig.getSubscribeURL(context), subscriptionOptionId, msisdn, ApplicationConfig.getVersion(context));
			byte[] decodedCancelSubscribeResponse = Hex.decode(cancelSubscribeResponse);
			byte[] decryptedCancelSubscribeResponse = CryptoUtil.decrypt(decodedCancelSubscribeResponse);
			SubscribeConfig updatedCancelSubscribeConfig = parseCancellation(decryptedCancelSubscribeResponse);
    		// An invalid reply gives -101 and keeps any previously stored cancellation reply.
    		if (updatedCancelSubscribeConfig.isValidUser() == true) {
    			subscribeCancelConfig = updatedCancelSubscribeConfig;
    			statusCode = subscribeCancelConfig.getSubscriptionCode();
			} else {
                statusCode = STATUS_FAILED_INVALID_USER_DETAILS;
			}
		} catch (HTTPException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_CONNECT_TO_SERVER;
		} catch (EncoderException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_DECODE_RESPONSE;
		} catch (CryptoException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_DECRYPT_RESPONSE;
		} catch (XMLParserException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_PARSE_RESPONSE;
		}
		
    	return statusCode;
    }    
    
    /**
     * Must succeed before getRootSubscribeOptionList or getSubscribeOptionList return anything but
     * null, and before the header, footer, option id and options expiry getters return anything
     * but their empty defaults.
     */
    public int retrieveSubscribeOptionsList(Context context) {
    	int statusCode = STATUS_FAILED;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String msisdn = prefs.getString(context.getString(R.string.username), ""); 

		try {
			byte[] subscribeOptionsListResponse = getSubscriptionOptionsFromServer(ApplicationConfig.getSubscribeURL(context), msisdn, ApplicationConfig.getVersion(context));
			byte[] decodedSubscribeOptionsListResponse = Hex.decode(subscribeOptionsListResponse);
			byte[] decryptedSubscribeOptionsListResponse = CryptoUtil.decrypt(decodedSubscribeOptionsListResponse);
			SubscribeConfig updatedSubscribeConfig = parseSubscriptionOptions(decryptedSubscribeOptionsListResponse);
    		// An invalid reply leaves any previously stored options in place, so the getters keep
    		// serving the earlier list.
    		if (updatedSubscribeConfig.isValidUser() == true) {
    			subscribeOptionsConfig = updatedSubscribeConfig;
    			statusCode = subscribeOptionsConfig.getSubscriptionCode();
			} else {
                statusCode = STATUS_FAILED_INVALID_USER_DETAILS;
			}
		} catch (HTTPException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_CONNECT_TO_SERVER;
		} catch (EncoderException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_DECODE_RESPONSE;
		} catch (CryptoException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_DECRYPT_RESPONSE;
		} catch (XMLParserException e) {
			e.printStackTrace();
			statusCode = STATUS_FAILED_UNABLE_TO_PARSE_RESPONSE;
		}
		
    	return statusCode;
    }
   	
	/**
	 * Null until retrieveSubscribeOptionsList has stored a valid reply, and also null when that
	 * reply holds no list under SubscribeOptionList.ROOT.
	 */
	public SubscribeOptionList getRootSubscribeOptionList() {
        return getSubscribeOptionList(SubscribeOptionList.ROOT);
    }

	/**
	 * Once options are loaded, path must be non-null, since Hashtable.get throws on a null key.
	 */
	public SubscribeOptionList getSubscribeOptionList(String path) {
		SubscribeOptionList subscribeOptionList = null;
		
		if(subscribeOptionsConfig != null) {
			subscribeOptionList = subscribeOptionsConfig.getSubscribeOptionList(path);
		} else {
    		Log.d(TAG, "getSubscribeOptionList: subscribeConfig is NULL");
		}
    	return subscribeOptionList;
	}
	
	public String getHeaderText() {
    	// Returns "" before any options are loaded, but may return null if the loaded reply never
    	// set a header; the footer getter below behaves the same way.
    	return subscribeOptionsConfig != null ? subscribeOptionsConfig.getHeaderText() : "";
    }
    
    public String getFooterText() {
    	return subscribeOptionsConfig != null ? subscribeOptionsConfig.getFooterText() : ""; 
    }

    /**
     * Reads the processSubscription reply, while isSubscriptionOptionsRecurring below reads the
     * options reply; each gives false until its own call has succeeded.
     */
    public boolean isSubscriptionRecurring() {
        return subscribeConfig != null ? subscribeConfig.isSubscriptionRecurring() : false;
    }

    public boolean isSubscriptionOptionsRecurring() {
        return subscribeOptionsConfig != null ? subscribeOptionsConfig.isSubscriptionRecurring() : false;
    }
    
    /**
     * Reads the processSubscription reply; getSubscriptionOptionsExpiry reads the options reply,
     * and both give "" before their call succeeds.
     */
    public String getSubscriptionExpiry() {
        return subscribeConfig != null ? subscribeConfig.getSubscriptionExpiry() : "";
    }

    public String getSubscriptionOptionsExpiry() {
        return subscribeOptionsConfig != null ? subscribeOptionsConfig.getSubscriptionExpiry() : "";
    }
    
    /**
     * Taken from the options reply, not from the subscription reply.
     */
    public String getSubscriptionOptionId() {
        return subscribeOptionsConfig != null ? subscribeOptionsConfig.getSubscriptionOptionId() : "";
    }
    
    /**
     * Makes a Http request to the 'Subscribe' webservice 
     * to retrieve the available subscription packages that match parameter
     * 
     * @param subscriptionOptionsUrl URL to webservice
     * @param msisdn mobile number of user
     * @param version version of application
     * @return byte[] holding the raw response body
     * @throws HTTPException
     */
    private byte[] getSubscriptionOptionsFromServer(String subscriptionOptionsUrl, String msisdn, String version) throws HTTPException{

        HttpClient client = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(subscriptionOptionsUrl);
        HttpEntity responseEntity;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Fields go in the order r, m (only when msisdn is non-empty), v, encryption; r=terms
        // picks the options request, while the other two helpers send subscribe or cancel along
        // with t.
        nameValuePairs.add(new BasicNameValuePair("r", "terms"));

        if (msisdn.length() > 0)
            nameValuePairs.add(new BasicNameValuePair(MSISDN, msisdn));
        
        nameValuePairs.add(new BasicNameValuePair(VERSION, version));
        nameValuePairs.add(new BasicNameValuePair(ENCRYPTION, AES));

        try {
            // UrlEncodedFormEntity can throw UnsupportedEncodingException; it is wrapped below
            // like the network errors, so callers see only HTTPException.
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(httpRequest);
            responseEntity = response.getEntity();

            DataInputStream dis = new DataInputStream(responseEntity.getContent());

            // A length of -1 means the server stated none, so bytes are copied one at a time until
            // end of stream; otherwise an array of exactly that size is filled, so a stated length
            // of 64 gives a 64-byte result.
            if (responseEntity.getContentLength() == -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c = 0;
                while((c = dis.read()) != -1)  {
                    baos.write(c);
                }
                baos.flush();
                byte[] result = baos.toByteArray();
                baos.close();

                return result;
            } else {
                byte[] result = new byte[(int)responseEntity.getContentLength()];

                // readFully throws EOFException if the stream ends before the stated length is
                // read, and that surfaces as HTTPException.
                dis.readFully(result);

                return result;

            }
        }
        catch (UnsupportedEncodingException e) {throw new HTTPException(e);
        }
        catch (ClientProtocolException e) {throw new HTTPException(e);
        }
        catch (IOException e) {throw new HTTPException(e);
        }
        finally {
            // Closes the connection and its stream, on success and on failure alike.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Makes a Http request to the 'Subscribe' webservice 
     * to create a new subscription
     * 
     * @param subscribeUrlString URL String to the Subscribe webservice
     * @param subscriptionOptionId Id of subscription
     * @param msisdn mobile number of user
     * @param version version of application
     * @return byte[] holding the raw response body
     * @throws HTTPException
     */
    private byte[] getSubscriptionResponseFromServer(String subscribeUrlString, String subscriptionOptionId, String msisdn, String version) throws HTTPException{
    	Log.d(TAG, "getSubscriptionOptionsFromServer: subscriptionUrl=" + subscribeUrlString + ", subscriptionOptionsUrl=" + subscriptionOptionId + ", msisdn=" + msisdn + ", version=" + version);
        
    	HttpClient client = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(subscribeUrlString);
        HttpEntity responseEntity;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Same body layout as the options request, with r=subscribe and t carrying the option id;
        // the body is read the same way, streamed to the end when the length is -1 and read fully
        // otherwise.
        nameValuePairs.add(new BasicNameValuePair("r", "subscribe"));
        nameValuePairs.add(new BasicNameValuePair("t", subscriptionOptionId));

        if (msisdn.length() > 0)
            nameValuePairs.add(new BasicNameValuePair(MSISDN, msisdn));
        
        nameValuePairs.add(new BasicNameValuePair(VERSION, version));
        nameValuePairs.add(new BasicNameValuePair(ENCRYPTION, AES));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(httpRequest);
            responseEntity = response.getEntity();

            DataInputStream dis = new DataInputStream(responseEntity.getContent());

            if (responseEntity.getContentLength() == -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c = 0;
                while((c = dis.read()) != -1)  {
                    baos.write(c);
                }
                baos.flush();
                byte[] result = baos.toByteArray();
                baos.close();

                return result;
            } else {
                byte[] result = new byte[(int)responseEntity.getContentLength()];

                dis.readFully(result);

                return result;

            }
        }
        catch (UnsupportedEncodingException e) {throw new HTTPException(e);
        }
        catch (ClientProtocolException e) {throw new HTTPException(e);
        }
        catch (IOException e) {throw new HTTPException(e);
        }
        finally {
            // Closes the connection and its stream, on success and on failure alike.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Makes a Http request to the 'Subscribe' webservice 
     * to cancel an existing subscription
     * 
     * @param subscribeUrlString URL String to the Subscribe webservice
     * @param subscriptionOptionId Id of subscription
     * @param msisdn mobile number of user
     * @param version version of application
     * @return byte[] holding the raw response body
     * @throws HTTPException
     */
    private byte[] getCancelResponseFromServer(String subscribeUrlString, String subscriptionOptionId, String msisdn, String version) throws HTTPException{

        HttpClient client = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(subscribeUrlString);
        HttpEntity responseEntity;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // r=cancel, with t holding the option id to cancel; the rest matches the subscribe
        // request.
        nameValuePairs.add(new BasicNameValuePair("r", "cancel"));
        nameValuePairs.add(new BasicNameValuePair("t", subscriptionOptionId));
        
        if (msisdn.length() > 0)
            nameValuePairs.add(new BasicNameValuePair(MSISDN, msisdn));
        
        nameValuePairs.add(new BasicNameValuePair(VERSION, version));
        nameValuePairs.add(new BasicNameValuePair(ENCRYPTION, AES));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(httpRequest);
            responseEntity = response.getEntity();

            DataInputStream dis = new DataInputStream(responseEntity.getContent());

            if (responseEntity.getContentLength() == -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c = 0;
                while((c = dis.read()) != -1)  {
                    baos.write(c);
                }
                baos.flush();
                byte[] result = baos.toByteArray();
                baos.close();

                return result;
            } else {
                byte[] result = new byte[(int)responseEntity.getContentLength()];

                dis.readFully(result);

                return result;

            }
        }
        catch (UnsupportedEncodingException e) {throw new HTTPException(e);
        }
        catch (ClientProtocolException e) {throw new HTTPException(e);
        }
        catch (IOException e) {throw new HTTPException(e);
        }
        finally {
            // Closes the connection and its stream, on success and on failure alike.
            client.getConnectionManager().shutdown();
        }
    }

    /*
     * Creates a namespace-aware SAXParserFactory, so the handlers get the
     * localName they match on, with external entity resolution
     * disabled where the platform parser supports it.
     */
    private static SAXParserFactory newParserFactory() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // If the first setFeature throws, the second is never attempted, and the factory is
            // returned with that parser's defaults for both features.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // Feature not supported by this parser; keep its defaults
        }
        return factory;
    }

    /*
     * Parse the byte array passed as a parameter
     * and create subscriptions options data objects.
     * Returns a SubscribeConfig object
     */
    private SubscribeConfig parseSubscriptionOptions(byte[] subscribeOptionsData) throws XMLParserException{
    	// A new handler per parse means no state carries over between replies; its SubscribeConfig
    	// is read only after parse returns.
    	SubscribeOptionsResponseHandler subscribeOptionsResponseHandler = new SubscribeOptionsResponseHandler();

        SAXParserFactory factory = newParserFactory();

        try {
            SAXParser parser = factory.newSAXParser();
            // ParserConfigurationException, SAXException and IOException all become
            // XMLParserException, which the process methods map to -105.
            parser.parse(new InputSource(new ByteArrayInputStream(subscribeOptionsData)), subscribeOptionsResponseHandler);
        }
        catch (ParserConfigurationException pce) {throw new XMLParserException(pce);
        }
        catch (SAXException saxe) {throw new XMLParserException(saxe);
        }
        catch (IOException ioe) {throw new XMLParserException(ioe);
        }

        return subscribeOptionsResponseHandler.getSubscribeConfig();
    }
    
    /*
     * Parse the byte array passed as a parameter
     * and create subscription data.
     * Returns a SubscribeConfig object
     */
    private SubscribeConfig parseSubscription(byte[] subscribeData) throws XMLParserException{
    	// Same pattern as parseSubscriptionOptions, with the handler for subscribe replies.
    	SubscribeOptionsResponseHandler subscribeResponseHandler = new SubscribeOptionsResponseHandler();

        SAXParserFactory factory = newParserFactory();

        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new ByteArrayInputStream(subscribeData)), subscribeResponseHandler);
        }
        catch (ParserConfigurationException pce) {throw new XMLParserException(pce);
        }
        catch (SAXException saxe) {throw new XMLParserException(saxe);
        }
        catch (IOException ioe) {throw new XMLParserException(ioe);
        }

        return subscribeResponseHandler.getSubscribeConfig();
    }

    /*
     * Parse the byte array passed as a parameter
     * and create cancellation data.
     * Returns a SubscribeConfig object
     */
    private SubscribeConfig parseCancellation(byte[] cancellationData) throws XMLParserException{
    	// Same pattern again, with the handler for cancel replies; its result feeds
    	// processCancellation.
    	SubscribeOptionsResponseHandler cancellationResponseHandler = new SubscribeOptionsResponseHandler();

        SAXParserFactory factory = newParserFactory();

        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new ByteArrayInputStream(cancellationData)), cancellationResponseHandler);
        }
        catch (ParserConfigurationException pce) {throw new XMLParserException(pce);
        }
        catch (SAXException saxe) {throw new XMLParserException(saxe);
        }
        catch (IOException ioe) {throw new XMLParserException(ioe);
        }

        return cancellationResponseHandler.getSubscribeConfig();
    }

}
