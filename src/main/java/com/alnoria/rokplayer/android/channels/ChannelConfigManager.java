/*
 * Keeps one process-wide channel configuration and refreshes it from a server. init loads the
 * stored copy from app-private storage, decrypts it and parses it. updateChannels posts device and
 * user details to the update URL, then hex-decodes, decrypts and parses the reply. For a valid
 * user it stores the decoded bytes, replaces the in-memory config and starts the icon download.
 * The lookup and icon methods all read the same channelConfig field and return null or false until
 * init or a successful update has filled it. Failures come back as negative STATUS_ codes rather
 * than as thrown exceptions.
 */
package com.alnoria.rokplayer.android.channels;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.alnoria.rokplayer.android.R;
import com.alnoria.rokplayer.android.channels.update.ChannelUpdateResponseHandler;
import com.alnoria.rokplayer.android.channels.update.CryptoException;
import com.alnoria.rokplayer.android.channels.update.StorageException;
import com.alnoria.rokplayer.android.channels.update.XMLParserException;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;
import com.alnoria.rokplayer.android.util.CryptoUtil;
import com.alnoria.rokplayer.android.util.FileUtil;
import com.alnoria.rokplayer.android.util.HTTPUtil;
import com.alnoria.rokplayer.android.util.LogUtil;
import com.alnoria.rokplayer.android.util.encoder.EncoderException;
import com.alnoria.rokplayer.android.util.encoder.Hex;
import com.alnoria.rokplayer.util.filegrabber.AsyncHTTPFileGrabber;
import com.alnoria.rokplayer.util.filegrabber.FileGrabberListener;
import com.alnoria.rokplayer.util.http.HTTPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChannelConfigManager {
	private static final String TAG = "ChannelConfigManager";
	
	private static final String USER_AGENT_HEADER = "USER-AGENT";
	
	/**
	 * Form-field names sent in the update POST body; the username and password fields are added
	 * only when they are non-empty.
	 */
	private static final String VERSION = "v";
	private static final String IMEI = "i";
	private static final String ENCRYPTION = "encryption";
	private static final String AES = "aes";
	private static final String USERNAME = "u";
	private static final String PASSWORD = "p";
	
	/**
	 * Result codes returned by updateChannels: zero is success, and each stage of the fetch,
	 * decode, decrypt, parse and store chain has its own negative failure code.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_FAILED_NOT_CONNECTED = -2;
	public static final int STATUS_FAILED_INVALID_USER_DETAILS = -3;
	public static final int STATUS_FAILED_UNABLE_TO_CONNECT_TO_SERVER = -4;
	public static final int STATUS_FAILED_UNABLE_TO_DECODE_RESPONSE = -5;
	public static final int STATUS_FAILED_UNABLE_TO_DECRYPT_RESPONSE = -6;
	public static final int STATUS_FAILED_UNABLE_TO_PARSE_RESPONSE = -7;
	public static final int STATUS_FAILED_UNABLE_TO_STORE_CHANNEL_CONFIG = -8;
	
	public static final String CHANNEL_CONFIG_FILENAME = "channel_config.dat";
	
	private static ChannelConfigManager _instance = null;

	/**
	 * Null until init reads a stored file or updateChannels succeeds; every query method treats
	 * null as nothing loaded.
	 */
	private ChannelConfig channelConfig;
	
	@SuppressWarnings("unused")
	private ChannelConfigManager() {
		channelConfig = null;
	}
	
	/**
	 * The first null check is unsynchronized, and buildInstance checks again under the class lock
	 * so two racing callers cannot both construct an instance.
	 */
	public static ChannelConfigManager getInstance() {
		if (_instance == null) {
			buildInstance();
		}
		return _instance;
	}

	private static synchronized void buildInstance() {
		if (_instance == null) {
			_instance = new ChannelConfigManager();
		}
	}
	
	/**
	 * Reads the whole stored file into memory one byte at a time, then decrypts and parses it. The
	 * file holds bytes that are already hex-decoded but still encrypted, as written by
	 * storeChannelConfig, so Hex.decode is not needed here.
	 */
	public void init(Context aContext) {
		FileInputStream iis = null;
		ByteArrayOutputStream bos = null;
		try {
			iis = aContext.openFileInput(CHANNEL_CONFIG_FILENAME);
			bos = new ByteArrayOutputStream();
			int content = 0;
			while ((content = iis.read()) != -1) {
				bos.write(content);
			}
			bos.flush();
			channelConfig = parseChannelConfig(CryptoUtil.decrypt(bos.toByteArray()));
		} catch (FileNotFoundException e) {
			channelConfig = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLParserException e) {
			aContext.deleteFile(CHANNEL_CONFIG_FILENAME);
			e.printStackTrace();
		} catch (CryptoException e) {
			aContext.deleteFile(CHANNEL_CONFIG_FILENAME);
			e.printStackTrace();
		} finally {
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isInitialized() {
		return channelConfig != null;
	}
	
	/**
	 * Returns true when nothing is loaded and false when the config has no expiry date. Otherwise
	 * it is true only once the expiry time has passed: an expiry 1000 ms in the past gives true.
	 */
	public boolean isChannelUpdateRequired() {
		boolean isChannelUpdateRequired = true;
		if (channelConfig != null) {
			isChannelUpdateRequired = channelConfig.getExpires() == null ? false :
				channelConfig.getExpires().getTime() < System.currentTimeMillis();
		}
		return isChannelUpdateRequired;
	}

	public boolean isPlayerUpdateAvailable() {
		return channelConfig != null ? channelConfig.isPlayerUpdateAvailable() : false;
	}
	
	/**
	 * Credentials default to empty strings, so a user who has not entered them just omits the u
	 * and p fields. The reply is hex-decoded, decrypted and parsed. The decoded but still
	 * encrypted bytes are what gets stored, which matches what init expects to read.
	 */
	public int updateChannels(Context aContext, FileGrabberListener aFileListener) {
		SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		String username = aPrefs.getString(aContext.getString(R.string.username), "");
		String password = aPrefs.getString(aContext.getString(R.string.password), "");
		byte[] decodedChannelUpdateResponse;
		byte[] decryptedChannelUpdateResponse;
		String imei = ((TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		String userAgent = ApplicationPreferences.getUserAgent(aContext, null);
		ChannelConfig updatedChannelConfig;
		int response = STATUS_SUCCESS;
		try {
			byte[] channelUpdateResponse = getResponseFromServer(ApplicationConfig.getChannelUpdateURL(aContext), ApplicationConfig.getVersion(aContext), imei, username, password, userAgent);
			decodedChannelUpdateResponse = Hex.decode(channelUpdateResponse);
			decryptedChannelUpdateResponse = CryptoUtil.decrypt(decodedChannelUpdateResponse);
			updatedChannelConfig = parseChannelConfig(decryptedChannelUpdateResponse);
			// Only a reply marked as a valid user replaces the stored file and the in-memory
			// config; otherwise both stay as they were and the invalid-details code is returned.
			if (updatedChannelConfig.isValidUser()) {
				// The store runs before channelConfig is assigned, so a StorageException leaves
				// the previous config in memory.
				storeChannelConfig(decodedChannelUpdateResponse, aContext);
				channelConfig = updatedChannelConfig;
				// Requests every icon name in the config from the icon base URL plus the server
				// location; progress is reported to aFileListener.
				AsyncHTTPFileGrabber.getFiles(ApplicationConfig.getIconURL(aContext) + channelConfig.getIconServerLocation(), channelConfig.getIcons().toArray(new String[channelConfig.getIcons().size()]), new HTTPUtil(), new FileUtil(aContext), aFileListener, new LogUtil(), false);
			} else {
				response = STATUS_FAILED_INVALID_USER_DETAILS;
			}
		} catch (HTTPException e) {
			e.printStackTrace();
			response = STATUS_FAILED_UNABLE_TO_CONNECT_TO_SERVER;
		} catch (EncoderException e) {
			e.printStackTrace();
			response = STATUS_FAILED_UNABLE_TO_DECODE_RESPONSE;
		} catch (CryptoException e) {
			e.printStackTrace();
			response = STATUS_FAILED_UNABLE_TO_DECRYPT_RESPONSE;
		} catch (XMLParserException e) {
			e.printStackTrace();
			response = STATUS_FAILED_UNABLE_TO_PARSE_RESPONSE;
		} catch (StorageException e) {
			e.printStackTrace();
			response = STATUS_FAILED_UNABLE_TO_STORE_CHANNEL_CONFIG;
		}
		return response;
	}

	public ChannelList getRootChannelList() {
		return getChannelList(ChannelList.ROOT);
	}
	
	public ChannelList getChannelList(String aPath) {
		return channelConfig != null ? channelConfig.getChannelList(aPath) : null;
	}
	
	/**
	 * The index is one-based: zero or a negative value returns null, and index 1 maps to
	 * getIcon(0). The result is the icon name appended to the local path where FileUtil keeps
	 * files.
	 */
	public String getChannelIcon(Context aContext, int aChannelIconIndex) {
		String channelIconPath = null;
		if (channelConfig != null && aChannelIconIndex > 0) {
			channelIconPath = new FileUtil(aContext).getFilePath() + channelConfig.getIcon(aChannelIconIndex - 1);
		}
		return channelIconPath;
	}

	public void pauseChannelIconDownload() {
		AsyncHTTPFileGrabber.pause();
	}
	
	public void stopChannelIconDownload() {
		AsyncHTTPFileGrabber.stop();
	}
	
	/**
	 * Restarts the icon download with the same URL and icon list that updateChannels uses; does
	 * nothing when no config is loaded.
	 */
	public void resumeChannelIconDownload(Context aContext, FileGrabberListener aListener) {
		if (channelConfig != null) {
			AsyncHTTPFileGrabber.resume(ApplicationConfig.getIconURL(aContext) + channelConfig.getIconServerLocation(), channelConfig.getIcons().toArray(new String[channelConfig.getIcons().size()]), new HTTPUtil(), new FileUtil(aContext), aListener, new LogUtil(), false);
		}
	}
	
	/**
	 * Posts the fields URL-encoded and reads the whole body. When the server sends a
	 * Content-Length, reading stops at that many bytes. A negative (unknown) length reads to the
	 * end of the stream. Every I/O failure is wrapped in HTTPException.
	 */
	private byte[] getResponseFromServer(String aChannelUpdateURL, String aVersion, String aImei, String aUsername, String aPassword, String aUserAgent) throws HTTPException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(aChannelUpdateURL);
		if (aUserAgent != null) {
			httpRequest.setHeader(USER_AGENT_HEADER, aUserAgent);
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(VERSION, aVersion));
		nameValuePairs.add(new BasicNameValuePair(IMEI, aImei));
		nameValuePairs.add(new BasicNameValuePair(ENCRYPTION,AES));
		if (aUsername.length() > 0) {
			nameValuePairs.add(new BasicNameValuePair(USERNAME, aUsername));
		}
		if (aPassword.length() > 0) {
			nameValuePairs.add(new BasicNameValuePair(PASSWORD, aPassword));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpEntity httpEntity = httpClient.execute(httpRequest).getEntity();
			DataInputStream dis = new DataInputStream(httpEntity.getContent());
			long contentLength = httpEntity.getContentLength();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int content = 0;
			// With contentLength 10, the loop stops after 10 bytes even if more arrive; if the
			// stream ends after 7 bytes, the check below throws EOFException.
			while ((contentLength < 0 || baos.size() < contentLength) && (content = dis.read()) != -1) {
				baos.write(content);
			}
			baos.flush();
			byte[] buffer = baos.toByteArray();
			baos.close();
			if (contentLength >= 0 && buffer.length < contentLength) {
				throw new EOFException();
			}
			return buffer;
		} catch (UnsupportedEncodingException e) {
			throw new HTTPException(e);
		} catch (ClientProtocolException e) {
			throw new HTTPException(e);
		} catch (IOException e) {
			throw new HTTPException(e);
		} finally {
			// Closes the connection and its stream, on success and on failure alike.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * A SAX handler builds the ChannelConfig from the decrypted XML; parser setup, SAX and I/O
	 * errors all become XMLParserException.
	 */
	private ChannelConfig parseChannelConfig(byte[] aResponse) throws XMLParserException {
		ChannelUpdateResponseHandler channelUpdateResponseHandler = new ChannelUpdateResponseHandler();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// The handler matches on localName, which a parser fills only when namespace-aware.
		saxParserFactory.setNamespaceAware(true);
		try {
			// Turns off external entity resolution where the parser supports it, so entities in
			// the payload are not loaded from outside the document.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features; continue with its defaults
		}
		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new ByteArrayInputStream(aResponse)), channelUpdateResponseHandler);
		} catch (ParserConfigurationException pce) {
			throw new XMLParserException(pce);
		} catch (SAXException saxe) {
			throw new XMLParserException(saxe);
		} catch (IOException ioe) {
			throw new XMLParserException(ioe);
		}
		return channelUpdateResponseHandler.getChannelConfig();
	}
	
	/**
	 * Writes the bytes under the fixed filename through FileUtil, and init reads them back with
	 * openFileInput; an IOException becomes a StorageException.
	 */
	private void storeChannelConfig(byte[] aResponseObj, Context aContext) throws StorageException {
		try {
			// store the channel config
			FileUtil aFileUtil = new FileUtil(aContext);
			aFileUtil.writeFile(CHANNEL_CONFIG_FILENAME, aResponseObj);
		} catch (IOException ioe) {
			throw new StorageException("Error trying to write to " + CHANNEL_CONFIG_FILENAME, ioe);
		}
	}
}
