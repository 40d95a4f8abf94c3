/*
 * Reads and changes the device's preferred mobile APN through the telephony carriers content
 * provider. An APN name is first resolved to its row id in the carriers table, then the
 * preferred-APN row is read and rewritten only when the id differs. The return value is the id
 * preferred before the change, or -1 when nothing changed, so callers can restore it later.
 */
package com.alnoria.rokplayer.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class APNUtil
{
   private static final String TAG = "APNUtil";

   private static final Uri APN_CONTENT_URI = Uri
            .parse("content://telephony/carriers");
   private static final Uri PREFER_APN_CONTENT_URI = Uri
            .parse("content://telephony/carriers/preferapn");

   private static final String APN = "apn";
   private static final String APN_ID = "_id";
   private static final String PREFER_APN_ID = "apn_id";

   private static final String[] PROJECTION_ID = { APN_ID };

    /**
     * Holds the single bind argument for the apn=? selection built below; getAPNId fills it before
     * each query.
     */
    private static String[] sArguments1 = new String[1];
    private static String sAPNIdSelection;
    static
    {
        StringBuilder selection = new StringBuilder();
        selection.append(APN);
        selection.append("=?");
        sAPNIdSelection = selection.toString();
    }

   protected static int setPreferredAPN(Context context, String apn)
   {
      Log.d(TAG, "setPreferredAPN: " + "apn=" + apn);
      int apnId = getAPNId(context, apn);
      // An APN missing from the table leaves the preferred one as it is: no change
      return (apnId != -1) ? setPreferredAPN(context, apnId) : -1;
   }

   /**
    * Example: with preferred id 5, apnId 7 writes 7 and returns 5, while apnId 5 writes nothing
    * and returns -1. A change also returns -1 when the preferred row couldn't be read.
    */
   protected static int setPreferredAPN(Context context, int apnId)
   {
      int previousPreferAPNId = getPreferAPNId(context);
      int previousAPNId = -1;
      Log.d(TAG, "setPreferredAPN: " + "apnId=" + apnId
               + ", previousPreferAPNId=" + previousPreferAPNId);

      if (apnId != previousPreferAPNId)
      {
         setPreferAPNId(context, apnId);
         previousAPNId = previousPreferAPNId;
      }

      return previousAPNId;
   }

   private static int getAPNId(Context context, String apn)
   {
      Log.d(TAG, "getAPNId: " + "apn=" + apn);
      int id = -1;
      Cursor c = null;

      try
      {
        sArguments1[0] = apn;
         c = context.getContentResolver().query(APN_CONTENT_URI,
            PROJECTION_ID, sAPNIdSelection, sArguments1, null);

         if (c != null && c.getCount() > 0)
         {
            if (c.moveToFirst())
            {
               // Takes the id of the first row whose apn column matches; any exception is printed
               // and leaves the result at -1.
               id = c.getInt(c.getColumnIndexOrThrow(APN_ID));
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (c != null)
         {
            c.close();
         }
      }
      return id;
   }

   private static int getPreferAPNId(Context context)
   {
      Log.d(TAG, "getPreferAPNId");
      int id = -1;
      Cursor c = null;

      try
      {
         c = context.getContentResolver().query(PREFER_APN_CONTENT_URI, null,
                  null, null, null);

         if (c != null && c.getCount() > 0)
         {
            if (c.moveToFirst())
            {
               // The query asks for all columns, so this reads the first column of the first row
               // as the preferred id.
               id = c.getInt(0);
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (c != null)
         {
            c.close();
         }
      }
      return id;
   }

   private static int setPreferAPNId(Context context, int apnId)
   {
      Log.d(TAG, "setPreferAPNId: " + "apnId=" + apnId);

      ContentValues values = new ContentValues();
      values.put(PREFER_APN_ID, apnId);

      // Returns the updated row count, which setPreferredAPN ignores.
      return context.getContentResolver().update(PREFER_APN_CONTENT_URI,
               values, null, null);
   }
}
