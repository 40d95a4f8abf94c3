/*
 * Builds a ChannelConfig from a channel update XML response as a SAX parser walks it.
 * startDocument creates a fresh config and text buffer, characters collects text, and endElement
 * uses the buffered text according to the element name and then clears it. startElement sets the
 * ServerLocation target flags, opens the ROOT list on TreeConfig and starts a new Channel on
 * Media. The current list, path and channel are shared between the two element callbacks and form
 * a tree of lists named by path.
 */
package com.alnoria.rokplayer.android.channels.update;

import android.util.Log;

import com.alnoria.rokplayer.android.channels.Channel;
import com.alnoria.rokplayer.android.channels.ChannelConfig;
import com.alnoria.rokplayer.android.channels.ChannelList;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelUpdateResponseHandler extends DefaultHandler {
	
	private static final String TAG = "ChannelUpdateResponseHandler";
	
	// string constants for xml elements and attributes
	private static final String MEDIA_CONFIG = "MediaConfig";
	private static final String LOGIN_STATUS = "login_status";
	private static final String EXPIRES = "expires";
	private static final String TREE_CONFIG = "TreeConfig";
	private static final String NODE = "Node";
	private static final String NAME = "Name";
	private static final String MEDIA = "Media";
	private static final String URL = "URL";
	private static final String STREAM_TYPE = "StreamType";
	private static final String LOCATION = "Location";
	private static final String ICON_INDEX = "IconIndex";
	private static final String LOGO_INDEX = "LogoIndex";
	private static final String SERVER_LOCATION = "ServerLocation";
	// elements that contain a ServerLocation element
	private static final String ICON_CONFIG = "IconConfig";
	private static final String LOGO_CONFIG = "LogoConfig";
	private static final String AD_CONFIG = "AdConfig";
	private static final String IMAGE = "Image";
	private static final String LANDSCAPE = "Landscape";
	private static final String UPDATE_AVAILABLE = "UpdateAvailable";
	private static final String YES = "yes";
	
	// possible login status values
	private static final String LOGIN_STATUS_SUCCESS = "success";

	// working values during parse
	private boolean inIconConfig = false;
	/**
	 * Set when IconConfig, LogoConfig or AdConfig starts, and cleared by the first ServerLocation
	 * that ends after it. This decides which server location that text becomes.
	 */
	private boolean inLogoConfig = false;
	private boolean inAdConfig = false;
	/**
	 * True between Media start and end, so a Name element sets the channel name instead of
	 * creating a sub-list.
	 */
	private boolean inMedia = false;
	private String currentPackageName = null;
	private String currentPath = null;
	private String parentPackageName = null;
	private String parentPath = null;
	private ChannelList currentChannelList;
	private ChannelList nextChannelList;
	private Channel currentChannel;
	/**
	 * Parse start time in milliseconds, set when MediaConfig starts. Inside characters this name
	 * is shadowed by the start parameter.
	 */
	private long start = 0;

	private ChannelConfig channelConfig = null;

	private StringBuilder builder;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// Text can arrive over several calls, so it is appended. The buffer is emptied only at the
		// end of each element, so a leaf element's buffer holds exactly its text.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// Names are matched against the SAX localName, ignoring case; the parser is made
		// namespace-aware so that localName is filled.
		if (localName.equalsIgnoreCase(UPDATE_AVAILABLE)) {
			// Only the text yes, in any case, marks an update as available. Any other text,
			// including empty text, sets false.
			channelConfig.setPlayerUpdateAvailable(builder.toString().equalsIgnoreCase(YES));
		}
		else if (localName.equalsIgnoreCase(SERVER_LOCATION)) {
			// The flags are tried in the order icon, ad, logo, and only the one that matches is
			// cleared. A ServerLocation outside those blocks is ignored.
			if (inIconConfig) {
				channelConfig.setIconServerLocation(builder.toString());				
				inIconConfig = false;
			}
			else if (inAdConfig) {
				channelConfig.setAdServerLocation(builder.toString());
				inAdConfig = false;
			}
			else if (inLogoConfig) {
				channelConfig.setLogoServerLocation(builder.toString());
				inLogoConfig = false;
			}
		}
		else if (localName.equalsIgnoreCase(IMAGE)) {
			channelConfig.addIcon(builder.toString());
		}
		else if (localName.equalsIgnoreCase(LANDSCAPE)) {
			channelConfig.addLogo(builder.toString());
		}
		else if (localName.equalsIgnoreCase(NAME)) {
			if (inMedia) {
				currentChannel.setName(builder.toString());
			}
			else {
				// Outside Media, Name names a tree node. For example, current path ROOT and name
				// News give parent path ROOT and current path ROOT/News; a child list is added to
				// the current list under News, and that child then becomes the current list.
				currentPackageName = builder.toString();
				parentPath = currentPath;
				currentPath = currentPath + "/" + currentPackageName;
				
				// the sub list is added as an element of its parent list
				nextChannelList = new ChannelList(currentPackageName, currentPath, parentPath);
				currentChannelList.addElement(currentPackageName, nextChannelList);
				
				channelConfig.addChannelList(currentChannelList);
				currentChannelList = nextChannelList;
				channelConfig.addChannelList(currentChannelList);
			}
		}
		else if (localName.equalsIgnoreCase(URL)) {
			currentChannel.setUrl(builder.toString());
		}
		else if (localName.equalsIgnoreCase(STREAM_TYPE)) {
			currentChannel.setStreamType(builder.toString());
		}
		else if (localName.equalsIgnoreCase(LOCATION)) {
			currentChannel.setLocation(builder.toString());
		}
		else if (localName.equalsIgnoreCase(ICON_INDEX)) {
			// Integer.parseInt throws NumberFormatException on non-numeric or space-padded text.
			// Because that exception is unchecked, it ends the parse.
			currentChannel.setIconIndex(Integer.parseInt(builder.toString()));
		}
		else if (localName.equalsIgnoreCase(LOGO_INDEX)) {
			currentChannel.setLogoIndex(Integer.parseInt(builder.toString()));
		}
		else if (localName.equalsIgnoreCase(MEDIA)) {
			// The finished channel joins the current list keyed by its name, so its Name must end
			// before Media does.
			currentChannelList.addElement(currentChannel.getName(), currentChannel);
			inMedia = false;
		}
		else if (localName.equalsIgnoreCase(NODE)) {
			// The node's list is complete, so what follows belongs to its parent list again.
			currentPath = currentChannelList.getParentPath();
			currentChannelList = channelConfig.getChannelList(currentPath);
		}
		else if (localName.equalsIgnoreCase(TREE_CONFIG)) {
			channelConfig.addChannelList(currentChannelList);
		}
		else if (localName.equalsIgnoreCase(MEDIA_CONFIG)) {
			Log.d(TAG, "time taken to parse: " + (System.currentTimeMillis() - start));
		}

		builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		channelConfig = new ChannelConfig();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

		super.startElement(uri, localName, name, attributes);

		if (localName.equalsIgnoreCase(MEDIA_CONFIG)) {
			start = System.currentTimeMillis();
			
			Log.d(TAG, "attributes.getValue(LOGIN_STATUS): " + attributes.getValue(LOGIN_STATUS));
			Log.d(TAG, "attributes.getValue(EXPIRES): " + attributes.getValue(EXPIRES));

			// Only an exact lowercase success marks the user valid. Any other status, or a missing
			// one, leaves the config untouched.
			if (LOGIN_STATUS_SUCCESS.equals(attributes.getValue(LOGIN_STATUS)))
				channelConfig.setValidUser(true);
			
			String expiryString = attributes.getValue(EXPIRES);
			// Expiry text must be eight date digits, a colon, then six time digits. A parse
			// failure is logged and no expiry is set.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd:HHmmss");
			if (expiryString != null) {
				try {
					channelConfig.setExpires(sdf.parse(expiryString));
				} catch (ParseException e) {
					Log.e(TAG, "unable to parse expires: " + expiryString);
				}
			}
		}

		if (localName.equalsIgnoreCase(ICON_CONFIG))
			inIconConfig = true;
		
		if (localName.equalsIgnoreCase(AD_CONFIG))
			inAdConfig = true;
		
		if (localName.equalsIgnoreCase(LOGO_CONFIG))
			inLogoConfig = true;
		
		if (localName.equalsIgnoreCase(TREE_CONFIG)) {
			currentPath = ChannelList.ROOT;
			parentPath = null;
			currentChannelList = new ChannelList(null, currentPath, parentPath);
			channelConfig.addChannelList(currentChannelList);
		}

		if (localName.equalsIgnoreCase(NODE)) {
			// The package name stays null from Node start until that node's Name ends. Media
			// elements therefore get a package name only if they come after the node's Name.
			parentPackageName = currentPackageName;
			currentPackageName = null;
		}

		if (localName.equalsIgnoreCase(MEDIA)) {
			currentChannel = new Channel();
			currentChannel.setPackageName(currentPackageName);
			inMedia = true;
		}
	}

	/**
	 * Returns null before any parse. Each new document replaces it with a fresh config.
	 */
	public ChannelConfig getChannelConfig() {
		return this.channelConfig;
	}
}
