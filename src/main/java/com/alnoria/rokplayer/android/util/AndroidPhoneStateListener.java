/*
 * Passes the telephony data activity and data connection state callbacks on to a DataStateListener
 * given at construction; with a null listener the events are dropped, while state changes are
 * logged either way.
 */
package com.alnoria.rokplayer.android.util;

import android.telephony.PhoneStateListener;
import android.util.Log;

public class AndroidPhoneStateListener extends PhoneStateListener
{
   private static final String TAG = "AndroidPhoneStateListener";
   private DataStateListener dataStateListener = null;
   
   public AndroidPhoneStateListener(DataStateListener dataStateListener)
   {
      this.dataStateListener = dataStateListener;
   }

   @Override
   public void onDataActivity(int direction)
   {
      if (dataStateListener != null)
      {
         dataStateListener.onDataActivity( direction );
      }
   }

   @Override
   public void onDataConnectionStateChanged(int state)
   {
      // Lets the base class see the change before it is logged and forwarded.
      super.onDataConnectionStateChanged(state);
      
      Log.d( TAG, "onDataConnectionStateChanged" + " state=" + state + ", (dataStateListener != null)=" + (dataStateListener != null));
      if (dataStateListener != null)
      {
         dataStateListener.onDataConnectionStateChanged( state );
      }
   }
}
