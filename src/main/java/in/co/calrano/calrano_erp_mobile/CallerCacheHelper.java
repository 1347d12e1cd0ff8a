/*
 * Keeps a local SQLite cache of caller records keyed by a phone match key, so an incoming number
 * can be matched to leads and customers. Sync code passes a list of column-name maps to upsertAll,
 * which replaces each record by a delete and then an insertRow inside one transaction.
 * findByPhoneKey reads matches back through readEntry, which turns the stored default ids back
 * into nulls. Schema upkeep runs in onCreate, in onUpgrade and on every writable onOpen, where
 * addMissingColumns adds any listed column a table lacks. One shared helper at schema version 6
 * comes from the nested factory.
 */
package in.co.calrano.calrano_erp_mobile;

import kotlin.io.CloseableKt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.text.StringsKt;

import app.callerid.CallerMatch;
import app.callerid.FollowUpUtils;

import core.KeyValuePair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import phone.PhoneNumbers;

public final class CallerCacheHelper extends SQLiteOpenHelper {
   /**
    * Written only inside the factory's synchronized block; volatile so a thread that reads it
    * outside the lock sees a fully built helper.
    */
   public static volatile CallerCacheHelper instance;
   public static final CallerCacheHelper.CallerCacheHelperFactory factory = new CallerCacheHelper.CallerCacheHelperFactory();

   public CallerCacheHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
      super(context, name, cursorFactory, version);
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      // A fresh table already holds every column in addMissingColumns' list, so the onOpen check
      // that follows adds nothing to it. lead_id, customer_id and branch_id have no default, but
      // insertRow always writes 0 when the map lacks them.
      db.execSQL("CREATE TABLE caller_cache (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    phone_match_key TEXT NOT NULL,\n    phone_e164 TEXT,\n    customer_name TEXT,\n    company_name TEXT,\n    customer_code TEXT,\n    party_type TEXT,\n    status TEXT,\n    lead_id INTEGER,\n    customer_id INTEGER,\n    branch_id INTEGER,\n    duplicate_count INTEGER DEFAULT 1,\n    branch_name TEXT,\n    sales_owner TEXT,\n    followup_status TEXT,\n    next_followup_at TEXT,\n    last_call_at TEXT,\n    last_call_outcome TEXT,\n    proposal_status TEXT,\n    last_synced_at TEXT,\n    crm_version INTEGER DEFAULT 0,\n    total_calls INTEGER,\n    assigned_state TEXT,\n    open_followups INTEGER\n)");
      // Both findByPhoneKey's query and upsertAll's delete filter on phone_match_key, so this
      // index serves both.
      db.execSQL("CREATE INDEX idx_caller_cache_key ON caller_cache(phone_match_key)");
   }

   @Override
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Runs before the delete so an older table gains every column that insertRow writes; the
      // delete then empties the table whatever columns it had.
      addMissingColumns(db);
      // Rows cached by schema versions before 6 are discarded.
      if (oldVersion < 6) {
         db.execSQL("DELETE FROM caller_cache");
      }

   }

   @Override
   public final void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      // ALTER TABLE cannot run on a read-only connection, so the column check runs only when the
      // database is writable.
      if (!db.isReadOnly()) {
         addMissingColumns(db);
      }

   }

   public static void addMissingColumns(SQLiteDatabase db) {
      try {
         Set<String> existingColumns = new LinkedHashSet<>();
         Cursor cursor = db.rawQuery("PRAGMA table_info(caller_cache)", null);

         try {
            int nameIndex = cursor.getColumnIndex("name");

            while (cursor.moveToNext()) {
               String columnName = cursor.getString(nameIndex);
               existingColumns.add(columnName);
            }

         } catch (Throwable error) {
            // On failure the cursor is closed with the error attached and the error is rethrown;
            // on the normal path the cursor is closed just after the loop.
            try {
               throw error;
            } finally {
               CloseableKt.closeFinally(cursor, error);
            }
         }

         cursor.close();
         // Only these 13 columns are ever added to an existing table. Columns outside the list,
         // such as phone_e164 or lead_id, must already be present from onCreate.
         KeyValuePair<String, String>[] columnPairs = new KeyValuePair[13];
         KeyValuePair<String, String> status = new KeyValuePair<>("status", "TEXT");
         KeyValuePair<String, String> branchName = new KeyValuePair<>("branch_name", "TEXT");
         KeyValuePair<String, String> salesOwner = new KeyValuePair<>("sales_owner", "TEXT");
         KeyValuePair<String, String> followupStatus = new KeyValuePair<>("followup_status", "TEXT");
         KeyValuePair<String, String> nextFollowupAt = new KeyValuePair<>("next_followup_at", "TEXT");
         KeyValuePair<String, String> lastCallAt = new KeyValuePair<>("last_call_at", "TEXT");
         KeyValuePair<String, String> lastCallOutcome = new KeyValuePair<>("last_call_outcome", "TEXT");
         KeyValuePair<String, String> proposalStatus = new KeyValuePair<>("proposal_status", "TEXT");
         KeyValuePair<String, String> lastSyncedAt = new KeyValuePair<>("last_synced_at", "TEXT");
         // With DEFAULT 0, rows already in the table read crm_version as 0 once the column is
         // added, instead of NULL.
         KeyValuePair<String, String> crmVersion = new KeyValuePair<>("crm_version", "INTEGER DEFAULT 0");
         KeyValuePair<String, String> totalCalls = new KeyValuePair<>("total_calls", "INTEGER");
         KeyValuePair<String, String> assignedState = new KeyValuePair<>("assigned_state", "TEXT");
         KeyValuePair<String, String> openFollowups = new KeyValuePair<>("open_followups", "INTEGER");
         columnPairs[0] = status;
         columnPairs[1] = branchName;
         columnPairs[2] = salesOwner;
         columnPairs[3] = followupStatus;
         columnPairs[4] = nextFollowupAt;
         columnPairs[5] = lastCallAt;
         columnPairs[6] = lastCallOutcome;
         columnPairs[7] = proposalStatus;
         columnPairs[8] = lastSyncedAt;
         columnPairs[9] = crmVersion;
         columnPairs[10] = totalCalls;
         columnPairs[11] = assignedState;
         columnPairs[12] = openFollowups;
         // The LinkedHashMap keeps the array order, so missing columns are added in the order
         // listed.
         LinkedHashMap<String, String> columns = new LinkedHashMap<>(MapsKt.mapCapacity(13));
         for (int i = 0; i < 13; i++) {
            KeyValuePair<String, String> pair = columnPairs[i];
            columns.put(pair.first, pair.second);
         }

         for (Map.Entry<String, String> entry : columns.entrySet()) {
            String col = entry.getKey();
            String type = entry.getValue();
            // Names already in the table are skipped, so running this on every open is harmless
            // after the first pass. For example, if only total_calls is missing, exactly one ALTER
            // TABLE runs.
            if (!existingColumns.contains(col)) {
               db.execSQL("ALTER TABLE caller_cache ADD COLUMN " + col + " " + type);
            }
         }
      } catch (Throwable thrown) {
         // Any failure, including one from a single ALTER, reaches the caller unchecked through
         // rethrow rather than being swallowed.
         throw rethrow(thrown);
      }

   }

   public final int countRows() throws IOException {
      Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM caller_cache", null);

      int count;
      try {
         // COUNT(*) yields one row even on an empty table; the 0 fallback covers a cursor that has
         // no first row.
         count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
      } catch (Throwable error) {
         try {
            throw error;
         } finally {
            CloseableKt.closeFinally(cursor, error);
         }
      }

      cursor.close();
      return count;
   }

   public final List<CallerMatch> findByPhoneKey(String rawKey) {
      try {
         String key = PhoneNumbers.normalize(rawKey);
         // When normalization yields null, an empty list is returned without touching the
         // database.
         if (key == null) {
            return CollectionsKt.emptyList();
         }

         // Returns at most 10 matches, oldest id first. Stored keys come from StringsKt.trim in
         // insertRow, so a lookup hits only where normalize gives the same text.
         Cursor cursor = getReadableDatabase().query("caller_cache", null, "phone_match_key = ?", new String[]{key}, null, null, "id ASC", "10");
         ArrayList<CallerMatch> results = new ArrayList<>();

         try {
            // Each row becomes one CallerMatch through readEntry, in the cursor's id order.
            while (cursor.moveToNext()) {
               results.add(readEntry(cursor));
            }

         } catch (Throwable error) {
            try {
               throw error;
            } finally {
               CloseableKt.closeFinally(cursor, error);
            }
         }

         cursor.close();
         return results;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void upsertAll(List<? extends Map<String, ? extends Object>> rows) {
      SQLiteDatabase db = getWritableDatabase();
      // All deletes and inserts for the batch share this transaction. If any row throws,
      // endTransaction runs without the success mark and the whole batch rolls back.
      db.beginTransaction();

      try {
         for (Map<String, ? extends Object> row : rows) {
            Object keyValue = row.get("phone_match_key");
            // A row with no phone_match_key is skipped entirely: nothing is deleted and nothing is
            // inserted.
            if (keyValue != null) {
               // Trimmed as insertRow stores it, so the delete finds the row a repeated sync wrote.
               String key = StringsKt.trim(keyValue.toString()).toString();
               if (key == null) {
                  continue;
               }

               Object leadIdVal = row.get("lead_id");
               Number customerIdNumber = null;
               Number leadIdNumber;
               // A lead_id that is missing or not a Number becomes 0, the same value insertRow
               // stores, so the delete below matches rows that insertRow wrote for such input.
               if (leadIdVal instanceof Number) {
                  leadIdNumber = (Number) leadIdVal;
               } else {
                  leadIdNumber = null;
               }

               long customerId = 0L;
               String leadId = String.valueOf(leadIdNumber != null ? leadIdNumber.longValue() : 0L);
               Object customerIdVal = row.get("customer_id");
               if (customerIdVal instanceof Number) {
                  customerIdNumber = (Number) customerIdVal;
               }

               if (customerIdNumber != null) {
                  customerId = customerIdNumber.longValue();
               }

               // Removes earlier copies of the same key, lead and customer before the insert. For
               // example, key "98765" with lead_id 42 and no customer_id deletes where lead_id =
               // '42' and customer_id = '0'. SQLite applies the INTEGER column affinity to these
               // text arguments, so they compare as numbers.
               db.delete("caller_cache", "phone_match_key = ? AND lead_id = ? AND customer_id = ?", new String[]{key, leadId, String.valueOf(customerId)});
               // insertRow still checks for a blank key, so a key that is empty after trimming
               // leads to a delete but no insert.
               insertRow(db, row);
            }
         }

         // Marked only after every row is processed; without it, endTransaction discards all of
         // the batch's changes.
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }

   }

   /**
    * Builds one cache row from a map of column names to values. Text columns take each value's
    * toString, numeric columns accept only Number values, and any absent or unusable value falls
    * back to a fixed default or NULL. The caller owns the transaction.
    */
   public static void insertRow(SQLiteDatabase db, Map row) {
      Object keyValue = row.get("phone_match_key");
      String keyText;
      String key;
      if (keyValue != null && (keyText = keyValue.toString()) != null) {
         key = StringsKt.trim(keyText).toString();
      } else {
         key = null;
      }

      if (key == null) {
         key = "";
      }

      // A key that is null, missing or blank after trimming produces no row, since phone_match_key
      // is NOT NULL and lookups depend on it.
      if (key.length() == 0) {
         return;
      }

      ContentValues values = new ContentValues();
      values.put("phone_match_key", key);
      Object phoneE164 = row.get("phone_e164");
      // Text values are stored through toString, so a number in the map is cached as its text
      // form, and a missing entry becomes NULL.
      values.put("phone_e164", phoneE164 != null ? phoneE164.toString() : null);
      Object customerName = row.get("customer_name");
      values.put("customer_name", customerName != null ? customerName.toString() : null);
      Object companyName = row.get("company_name");
      values.put("company_name", companyName != null ? companyName.toString() : null);
      Object customerCode = row.get("customer_code");
      values.put("customer_code", customerCode != null ? customerCode.toString() : null);
      Object partyType = row.get("party_type");
      values.put("party_type", partyType != null ? partyType.toString() : null);
      Object status = row.get("status");
      values.put("status", status != null ? status.toString() : null);
      Object leadIdVal = row.get("lead_id");
      Number leadId;
      // A value that is not a Number, such as the string "42", counts as missing here, and lead_id
      // is stored as 0.
      if (leadIdVal instanceof Number) {
         leadId = (Number) leadIdVal;
      } else {
         leadId = null;
      }

      long defaultId = 0L;
      values.put("lead_id", Long.valueOf(leadId != null ? leadId.longValue() : 0L));
      Object customerIdVal = row.get("customer_id");
      Number customerId;
      if (customerIdVal instanceof Number) {
         customerId = (Number) customerIdVal;
      } else {
         customerId = null;
      }

      values.put("customer_id", Long.valueOf(customerId != null ? customerId.longValue() : 0L));
      Object branchIdVal = row.get("branch_id");
      Number branchId;
      if (branchIdVal instanceof Number) {
         branchId = (Number) branchIdVal;
      } else {
         branchId = null;
      }

      // branch_id uses the same 0 default, which readEntry turns back into null.
      values.put("branch_id", Long.valueOf(branchId != null ? branchId.longValue() : defaultId));
      Object duplicateCountVal = row.get("duplicate_count");
      Number duplicateCount;
      if (duplicateCountVal instanceof Number) {
         duplicateCount = (Number) duplicateCountVal;
      } else {
         duplicateCount = null;
      }

      // duplicate_count falls back to 1, matching the column default in onCreate. A Long value is
      // narrowed through intValue.
      values.put("duplicate_count", Integer.valueOf(duplicateCount != null ? duplicateCount.intValue() : 1));
      Object branchName = row.get("branch_name");
      values.put("branch_name", branchName != null ? branchName.toString() : null);
      Object salesOwner = row.get("sales_owner");
      values.put("sales_owner", salesOwner != null ? salesOwner.toString() : null);
      Object followupStatus = row.get("followup_status");
      values.put("followup_status", followupStatus != null ? followupStatus.toString() : null);
      Object nextFollowupAt = row.get("next_followup_at");
      values.put("next_followup_at", nextFollowupAt != null ? nextFollowupAt.toString() : null);
      Object lastCallAt = row.get("last_call_at");
      values.put("last_call_at", lastCallAt != null ? lastCallAt.toString() : null);
      Object lastCallOutcome = row.get("last_call_outcome");
      values.put("last_call_outcome", lastCallOutcome != null ? lastCallOutcome.toString() : null);
      Object proposalStatus = row.get("proposal_status");
      values.put("proposal_status", proposalStatus != null ? proposalStatus.toString() : null);
      Object lastSyncedAt = row.get("last_synced_at");
      values.put("last_synced_at", lastSyncedAt != null ? lastSyncedAt.toString() : null);
      Object crmVersionVal = row.get("crm_version");
      Number crmVersion;
      if (crmVersionVal instanceof Number) {
         crmVersion = (Number) crmVersionVal;
      } else {
         crmVersion = null;
      }

      // crm_version falls back to 0, matching its column default.
      values.put("crm_version", Integer.valueOf(crmVersion != null ? crmVersion.intValue() : 0));
      Object totalCallsVal = row.get("total_calls");
      Number totalCallsNumber;
      if (totalCallsVal instanceof Number) {
         totalCallsNumber = (Number) totalCallsVal;
      } else {
         totalCallsNumber = null;
      }

      Integer totalCalls;
      if (totalCallsNumber != null) {
         totalCalls = totalCallsNumber.intValue();
      } else {
         totalCalls = null;
      }

      // total_calls is stored as NULL rather than 0 when absent, so readEntry can tell "unknown"
      // apart from zero calls.
      if (totalCalls != null) {
         values.put("total_calls", totalCalls);
      } else {
         values.putNull("total_calls");
      }

      Object assignedState = row.get("assigned_state");
      values.put("assigned_state", assignedState != null ? assignedState.toString() : null);
      Object openFollowupsVal = row.get("open_followups");
      Number openFollowupsNumber;
      if (openFollowupsVal instanceof Number) {
         openFollowupsNumber = (Number) openFollowupsVal;
      } else {
         openFollowupsNumber = null;
      }

      Integer openFollowups;
      if (openFollowupsNumber != null) {
         openFollowups = openFollowupsNumber.intValue();
      } else {
         openFollowups = null;
      }

      // open_followups follows the same rule as total_calls: it is NULL when absent or not a
      // Number.
      if (openFollowups != null) {
         values.put("open_followups", openFollowups);
      } else {
         values.putNull("open_followups");
      }

      db.insert("caller_cache", null, values);
   }

   public static CallerMatch readEntry(Cursor cursor) {
      // phone_match_key and the id and count columns are read with getColumnIndexOrThrow, so a row
      // without them raises an exception. The other fields tolerate a missing column.
      String phoneMatchKey = cursor.getString(cursor.getColumnIndexOrThrow("phone_match_key"));
      String phoneE164 = readNullableString(cursor, "phone_e164");
      String customerName = readNullableString(cursor, "customer_name");
      String companyName = readNullableString(cursor, "company_name");
      String customerCode = readNullableString(cursor, "customer_code");
      String partyType = readNullableString(cursor, "party_type");
      String status = readNullableString(cursor, "status");
      long leadIdRaw = cursor.getLong(cursor.getColumnIndexOrThrow("lead_id"));
      Long leadIdBoxed = leadIdRaw;
      Integer noValue = null;
      // Ids stored as 0 or below mean "not set".
      Long leadId = leadIdRaw <= 0L ? null : leadIdBoxed;
      long customerIdRaw = cursor.getLong(cursor.getColumnIndexOrThrow("customer_id"));
      Long customerIdBoxed = customerIdRaw;
      Long customerId = customerIdRaw <= 0L ? null : customerIdBoxed;
      long branchIdRaw = cursor.getLong(cursor.getColumnIndexOrThrow("branch_id"));
      Long branchIdBoxed = branchIdRaw;
      // branch_id follows the same rule as the other ids: a stored value of 0 or below gives null.
      Long branchId = branchIdRaw > 0L ? branchIdBoxed : null;
      // duplicate_count is returned as stored. A NULL there reads as 0 through getInt.
      int duplicateCount = cursor.getInt(cursor.getColumnIndexOrThrow("duplicate_count"));
      String branchName = readNullableString(cursor, "branch_name");
      String salesOwner = readNullableString(cursor, "sales_owner");
      String followupStatus = readNullableString(cursor, "followup_status");
      String nextFollowupAt = readNullableString(cursor, "next_followup_at");
      String lastCallAt = readNullableString(cursor, "last_call_at");
      String lastCallOutcome = readNullableString(cursor, "last_call_outcome");
      String proposalStatus = readNullableString(cursor, "proposal_status");
      // getColumnIndex returns -1 for an absent column, so a total_calls that is missing or NULL
      // gives null rather than 0.
      int totalCallsIndex = cursor.getColumnIndex("total_calls");
      Integer totalCalls = totalCallsIndex >= 0 && !cursor.isNull(totalCallsIndex) ? Integer.valueOf(cursor.getInt(totalCallsIndex))
            : null;
      String assignedState = readNullableString(cursor, "assigned_state");
      int openFollowupsIndex = cursor.getColumnIndex("open_followups");
      Integer openFollowups = openFollowupsIndex >= 0 && !cursor.isNull(openFollowupsIndex)
            ? Integer.valueOf(cursor.getInt(openFollowupsIndex)) : noValue;
      // The argument order must follow CallerMatch's constructor, because several neighbouring
      // parameters share the same type and would not be flagged if swapped.
      return new CallerMatch(phoneMatchKey, phoneE164, customerName, companyName, customerCode, partyType, status, leadId, customerId, branchId, duplicateCount, branchName, salesOwner, followupStatus, nextFollowupAt, lastCallAt, lastCallOutcome, proposalStatus, totalCalls, assignedState,
            openFollowups);
   }

   /**
    * Gives null when the column is absent or holds NULL; otherwise the stored text goes through
    * FollowUpUtils.cleanValue before it is returned.
    */
   public static final String readNullableString(Cursor cursor, String column) {
      int index = cursor.getColumnIndex(column);
      if (index >= 0 && !cursor.isNull(index)) {
         return FollowUpUtils.cleanValue(cursor.getString(index));
      }
      return null;
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast keeps the throwable's own type. The RuntimeException return type lets
      // callers write "throw rethrow(...)", so the compiler accepts the method as ending there.
      throw (T) thrown;
   }

   public static final class CallerCacheHelperFactory {
      /**
       * Double-checked locking: the unlocked read serves the common case, and the second read
       * under the lock stops two threads from each building a helper.
       */
      public final CallerCacheHelper getInstance(Context context) {
         CallerCacheHelper existing = CallerCacheHelper.instance;
         if (existing == null) {
            CallerCacheHelper created;
            synchronized (this) {
               created = CallerCacheHelper.instance;
               if (created == null) {
                  // The application context is used so the shared helper holds no reference to the
                  // context passed in. Version 6 is the value that onUpgrade compares against when
                  // it clears old rows.
                  created = new CallerCacheHelper(Objects.requireNonNull(context.getApplicationContext()), "calrano_caller_id.db",
                        null, 6);
                  CallerCacheHelper.instance = created;
               }
            }
            return created;
         }
         return existing;
      }
   }
}
