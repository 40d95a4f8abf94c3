/*
 * Adjusts the device's network before the app connects and puts it back afterwards.
 * setupConnections turns WiFi off when the app config disallows it and switches the preferred APN,
 * saving the prior WiFi state and APN id in ApplicationPreferences; restorePreviousConnections
 * applies that saved state and then calls init, which clears it to no reset, WiFi off and no APN
 * id.
 */
package com.alnoria.rokplayer.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.config.ApplicationPreferences;

public class ConnectionManager
{
   private static final String TAG = "ConnectionManager";
   /**
    * Matches the -1 that APNUtil.setPreferredAPN returns when the preferred APN was not changed.
    */
   private static final int PREVIOUS_APN_ID_NOT_SET = -1;

   public static void init( Context context )
   {
      ApplicationPreferences.setConnectionReset( context, false );
      ApplicationPreferences.setWifiPreviouslyEnabled( context, false );
      ApplicationPreferences.setPreviousAPNId( context, PREVIOUS_APN_ID_NOT_SET );
   }

   public static boolean setupConnections( Context context )
   {
      return setupConnections( context, null );
   }

   public static boolean setupConnections( Context context, String requiredAPN )
   {
      Log.d( TAG, "setupConnections" );
      boolean connectionReset = false;
      // Read before any change so the value saved for restoring is the setting found on entry.
      boolean previousWiFiEnabled = isWifiEnabled( context );
      int previousAPNId = PREVIOUS_APN_ID_NOT_SET;

      // check WiFi
      if( !ApplicationConfig.isWiFiAllowed( context ) && previousWiFiEnabled )
      {
         disableWifi( context );
         connectionReset = true;
      }

      if( requiredAPN != null && requiredAPN.length() > 0 )
      {
         // check APN, set the one required by the user
         previousAPNId = APNUtil.setPreferredAPN( context, requiredAPN );
         // An APN switch sets the result only when WiFi was off at the start of this call.
         if( !previousWiFiEnabled && previousAPNId != PREVIOUS_APN_ID_NOT_SET )
         {
            // the APN was changed, so the connection may be reset
            connectionReset = true;
         }
      }

      // a changed APN is recorded too when WiFi stays on, so that it is restored
      if( ( connectionReset || previousAPNId != PREVIOUS_APN_ID_NOT_SET ) && !ApplicationPreferences.connectionReset( context, false ) )
      {
         ApplicationPreferences.setConnectionReset( context, true );
         ApplicationPreferences.setWifiPreviouslyEnabled( context, previousWiFiEnabled );
         ApplicationPreferences.setPreviousAPNId( context, previousAPNId );
      }

      return connectionReset;
   }

   public static boolean isConnected( Context context )
   {
      NetworkInfo[] netInfo;
      ConnectivityManager connectivityManager = (ConnectivityManager)context
               .getSystemService( Context.CONNECTIVITY_SERVICE );

      if( connectivityManager == null )
      {
         return false;
      }

      netInfo = connectivityManager.getAllNetworkInfo();

      if( netInfo != null )
      {
         for( int i = 0; i < netInfo.length; i++ )
         {
            Log.d( TAG, "isConnected: " + netInfo[i].getTypeName() + " isAvailable=" + netInfo[i].isAvailable()
                     + ", isConnected=" + netInfo[i].isConnected() );
            // One connected network of any type is enough; no networks listed, or no connectivity
            // service, gives false.
            if( netInfo[i].isConnected() )
            {
               return true;
            }
         }
      }

      return false;
   }

   public static void restorePreviousConnections( Context context )
   {
      Log.d( TAG, "restorePreviousConnections" );

      // restore previous settings, if anything changed
      if( ApplicationPreferences.connectionReset( context, false ) )
      {
         boolean wifiPreviouslyEnabled = ApplicationPreferences.wifiPreviouslyEnabled( context, false );
         // WiFi is set to the saved state even when only the APN was switched.
         setWifiEnabled( context, wifiPreviouslyEnabled );

         int previousAPNId = ApplicationPreferences.getPreviousAPNId( context, PREVIOUS_APN_ID_NOT_SET );
         if( previousAPNId != PREVIOUS_APN_ID_NOT_SET )
         {
            // Reverts to the saved APN id; -1 means the APN was not switched.
            APNUtil.setPreferredAPN( context, previousAPNId );
         }

         // now set the preferences to their defaults
         init( context );
      }
   }

   private static boolean isWifiEnabled( Context context )
   {
      Log.d( TAG, "isWifiEnabled" );
      WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

      return wifiManager.isWifiEnabled();
   }

   private static boolean disableWifi( Context context )
   {
      Log.d( TAG, "disableWifi" );
      return setWifiEnabled( context, false );
   }

   private static boolean setWifiEnabled( Context context, boolean enabled )
   {
      Log.d( TAG, "setWifiEnabled: " + enabled );
      WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

      return wifiManager.setWifiEnabled( enabled );
   }
}
