/*
 * Receives data activity and data connection state as raw telephony integers.
 */
package com.alnoria.rokplayer.android.util;

public interface DataStateListener
{
   public void onDataActivity( int direction );
   public void onDataConnectionStateChanged( int state );
}
