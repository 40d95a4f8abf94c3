/*
 * Stand-in for the phone's APN table, the telephony provider a device has and the host lacks.
 * It holds a few APNs in memory (ids 1 to 3: internet, wap, streaming), internet preferred, and
 * answers what the app's APNUtil asks: carriers queried with the selection apn=? gives that APN's
 * _id; carriers/preferapn gives the preferred APN, its _id in column 0; an update of
 * carriers/preferapn with apn_id makes that APN the preferred one.
 */
package telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {

	public static final String AUTHORITY = "telephony";

	private static final String[] COLUMNS = { "_id", "apn" };
	private static final String[] APNS = { "internet", "wap", "streaming" };

	private volatile int preferredId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	private static boolean isPreferApn(Uri uri) {
		return uri.getPath().equals("/carriers/preferapn");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean preferApn = isPreferApn(uri);
		if (!preferApn && !"apn=?".equals(selection)) {
			throw new IllegalArgumentException("carriers are looked up by apn=? here, not by " + selection);
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (int id = 1; id <= APNS.length; id++) {
			if (preferApn ? id == preferredId : APNS[id - 1].equals(selectionArgs[0])) {
				cursor.addRow(new Object[] { id, APNS[id - 1] });
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Integer id = values.getAsInteger("apn_id");
		if (!isPreferApn(uri) || id == null || id < 1 || id > APNS.length) {
			return 0;
		}
		preferredId = id;
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the APN table is fixed here");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the APN table is fixed here");
	}
}
