/*
 * Stores pending purchases as rows of an SQLite table and serves them in insertion order by the
 * autoincrement _id. add appends a row. getItemId only peeks at the oldest row's item.
 * getPurchaseData returns the oldest row's data and deletes that row. So calling getItemId and
 * then getPurchaseData reads one record's item and data as a pair, and the next call pair reaches
 * the following record.
 */
package syronor.magitec.solitude;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The purchases not yet handed to the game, one SQLite database per app id, oldest record first.
public class BillingStore extends SQLiteOpenHelper {
  private static final String TABLE = "purchases";

  public BillingStore(Context context, String appId) {
    // The file name carries the app id, so an app id of "x" gives billing_x.db, kept apart from
    // other apps' records; version 1.
    super(context, "billing_" + appId + ".db", null, 1);
  }

  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE
        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT, purchase_data TEXT)");
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public boolean isReady() {
    return getWritableDatabase().isOpen();
  }

  public int getCount() {
    return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
  }

  public void add(String itemId, String purchaseData) {
    ContentValues values = new ContentValues();
    values.put("item_id", itemId);
    values.put("purchase_data", purchaseData);
    getWritableDatabase().insert(TABLE, null, values);
  }

  public String getItemId() {
    Cursor c = oldest();
    try {
      // A null column list selects all columns in creation order, so index 1 is item_id; an empty
      // table gives null.
      return c.moveToFirst() ? c.getString(1) : null;
    } finally {
      c.close();
    }
  }

  // Hands the oldest record over: returns its data and deletes it.
  public String getPurchaseData() {
    Cursor c = oldest();
    try {
      if (!c.moveToFirst()) {
        return null;
      }
      // Column 0 is _id, passed as a string argument to delete exactly the row that was read.
      getWritableDatabase().delete(TABLE, "_id = ?", new String[] {c.getString(0)});
      return c.getString(2);
    } finally {
      c.close();
    }
  }

  private Cursor oldest() {
    // Sorted by _id ascending with limit "1": at most the single oldest row.
    return getReadableDatabase().query(TABLE, null, null, null, null, null, "_id", "1");
  }
}
