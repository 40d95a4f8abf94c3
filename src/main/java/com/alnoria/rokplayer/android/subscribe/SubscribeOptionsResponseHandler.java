/*
 * Builds a SubscribeConfig from a subscription-options XML response as a SAX handler:
 * startDocument creates the config and text buffer, characters collects text, and endElement turns
 * the collected text into account fields, options or package lists before clearing the buffer.
 * Packages form a tree of SubscribeOptionList objects keyed by slash-joined paths from
 * SubscribeOptionList.ROOT, with the current list and path held in fields as parsing descends and
 * climbs. Element names are compared case-insensitively against localName, so the parser must
 * report local names. getSubscribeConfig returns the result once parsing ends.
 */
package com.alnoria.rokplayer.android.subscribe;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubscribeOptionsResponseHandler extends DefaultHandler
{
   private final static String RESPONSE = "response";
   private final static String HEADER = "header";
   private final static String FOOTER = "footer";
   private final static String VALID = "valid";
   private final static String CODE = "code";
   private final static String RECURRING = "recurring";
   private final static String SUBSCRIBED_ID = "subscribed_id";
   private final static String EXPIRY = "expiry";
   private final static String PACKAGE = "package";
   private final static String NAME = "name";
   private final static String OPTION = "option";
   private final static String ID = "id";
   private final static String DESCRIPTION = "description";
   private final static String COST = "cost";
   
   private final static String TAG = "SubscribeOptionsResponseHandler";
   
   private SubscribeConfig subscribeConfig = null;
   private SubscribeOption currentSubscribeOption = null; 
   private SubscribeOptionList currentSubscribeOptionList = null; 
   private SubscribeOptionList nextSubscribeOptionList = null;
   private StringBuilder builder = null;
   private String currentPackageName = null;
   /**
    * Path of the list that new options and sub-packages go into; parentPath holds one saved level,
    * set when a package name ends and read back when that package ends.
    */
   private String currentPath = null;
   private String parentPackageName = null;
   private String parentPath = null;
   private long start = 0;
   

   /**
    * SAX may deliver one text node in several chunks, so they are appended; the buffer holds all
    * text received since the previous end tag.
    */
   public void characters(char[] ch, int start, int length) throws SAXException {
      super.characters(ch, start, length);
      builder.append( ch, start, length );
   }
   
   public void endElement(String uri, String localName, String name)
            throws SAXException
   {
      super.endElement(uri, localName, name);
      
      if( localName.equalsIgnoreCase( VALID ) )
      {
         // Any non-zero integer means true; text that isn't an integer throws
         // NumberFormatException out of the parse.
         boolean validUser = (Integer.parseInt( builder.toString()) != 0);
         subscribeConfig.setValidUser( validUser );
      }
      else if( localName.equalsIgnoreCase( CODE ) )
      {
         subscribeConfig.setSubscriptionCode( Integer.parseInt( builder.toString()) );
      }
      else if( localName.equalsIgnoreCase( RECURRING ) )
      {
         Log.d(TAG, "*********************************RECURRING = "+builder.toString());
         boolean subscriptionRecurring = (Integer.parseInt( builder.toString()) !=0);
         Log.d(TAG, "*********************************RECURRING = "+subscriptionRecurring);
         subscribeConfig.setSubscriptionRecurring( subscriptionRecurring );
      }
      else if( localName.equalsIgnoreCase( SUBSCRIBED_ID ) )
      {
         subscribeConfig.setSubscriptionOptionId( builder.toString() );
      }
      else if( localName.equalsIgnoreCase( EXPIRY ) )
      {
         subscribeConfig.setSubscriptionExpiry( builder.toString() );
      }
      else if( localName.equalsIgnoreCase( HEADER ) )
      {
         // Turns each literal backslash-n pair in the text into a real line break.
         subscribeConfig.setHeaderText( builder.toString().replace("\\n", "\n") );
      }
      else if( localName.equalsIgnoreCase( FOOTER ) )
      {
         subscribeConfig.setFooterText( builder.toString().replace("\\n", "\n") );
      }
      else if( localName.equalsIgnoreCase( NAME ) )
      {
         // A package's name closes its header: a child list at currentPath plus "/" plus the name
         // is made, filed in the current list under the name, and becomes the current list, so a
         // package named Gold under the root gets the path ROOT + "/Gold".
         currentPackageName = builder.toString();
         parentPath = currentPath;
         currentPath = currentPath+"/"+currentPackageName;
         nextSubscribeOptionList = new SubscribeOptionList(currentPackageName, currentPath, parentPath);
         currentSubscribeOptionList.addElement( currentPackageName, nextSubscribeOptionList );
         subscribeConfig.addSubscribeOptionList( currentSubscribeOptionList );
         currentSubscribeOptionList = nextSubscribeOptionList;
      }
      else if( localName.equalsIgnoreCase( OPTION ) )
      {
         // The option is filed under its description, so its description element must end before
         // the option does.
         currentSubscribeOptionList.addElement( currentSubscribeOption.getDescription(), currentSubscribeOption );
      }
      else if( localName.equalsIgnoreCase( ID ) )
      {
         currentSubscribeOption.setOptionId( builder.toString() );
      }
      else if( localName.equalsIgnoreCase( DESCRIPTION ) )
      {
         currentSubscribeOption.setDescription( builder.toString() );
      }
      else if( localName.equalsIgnoreCase( COST ) )
      {
         currentSubscribeOption.setCost( builder.toString() );
      }
      else if( localName.equalsIgnoreCase( PACKAGE ) )
      {
         // Stores the finished list, then climbs back to the saved parent path and fetches that
         // list from the config by path.
         subscribeConfig.addSubscribeOptionList( currentSubscribeOptionList );
         currentPath = parentPath;
         currentSubscribeOptionList = subscribeConfig.getSubscribeOptionList( currentPath );
      }
      else if( localName.equalsIgnoreCase( RESPONSE ) )
      {
         subscribeConfig.addSubscribeOptionList( currentSubscribeOptionList );
         Log.d(TAG, "time taken to parse: " + (System.currentTimeMillis() - start));
      }
      
      // set the length of the builder to 0. This is more efficient that re-initializing it.
      builder.setLength( 0 );
   }

   public void startDocument() throws SAXException {
      super.startDocument();
      // A fresh config for each document, so one handler reused for a second parse doesn't mix
      // results.
      subscribeConfig = new SubscribeConfig();
      builder = new StringBuilder();
   }
   
   public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException
   {
      super.startElement(uri, localName, name, attributes);
      
      if( localName.equalsIgnoreCase( RESPONSE ) )
      {
         start = System.currentTimeMillis();
         // Every parse starts at the root path with no parent, and the root list has no package
         // name.
         currentPath = SubscribeOptionList.ROOT;
         parentPath = null;
         // create the "ROOT" element
         currentSubscribeOptionList = new SubscribeOptionList(null, currentPath, parentPath);
         subscribeConfig.addSubscribeOptionList( currentSubscribeOptionList );
      }
      else if( localName.equalsIgnoreCase( OPTION ) )
      {
         currentSubscribeOption = new SubscribeOption();
         // Options take the package name in effect when they start; between a package start and
         // the end of its name this is null.
         currentSubscribeOption.setPackageName( currentPackageName );
      }
      else if( localName.equalsIgnoreCase( PACKAGE ) )
      {
         parentPackageName = currentPackageName;
         currentPackageName = null;
      }
   }

   public SubscribeConfig getSubscribeConfig()
   {
      return subscribeConfig;
   }

}
