/*
 * Implements storage, transactions and drop counting over one SQLite database at schema version 1.
 * persist inserts one row per event, runCritical wraps an action in a transaction, and recordDrop
 * uses runCritical to add to a count per source and reason. Every method goes through getDatabase,
 * which opens the database and creates both tables on first use.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import core.EventStore;
import core.DropStats;
import events.EventContext;
import events.EventRecord;
import guard.GuardedAction;
import sync.SyncGuard;
import upload.DropRecord;

/**
 * SQLite store of events waiting for upload and of drop counts. Critical sections are
 * transactions.
 */
public final class SqlEventStore extends SQLiteOpenHelper implements EventStore, SyncGuard, DropStats {

    public SqlEventStore(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, backend_name TEXT NOT NULL,"
                + " event_name TEXT NOT NULL, payload BLOB)");
        db.execSQL("CREATE TABLE drops (source TEXT NOT NULL, reason TEXT NOT NULL, count INTEGER NOT NULL,"
                + " PRIMARY KEY (source, reason))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    // Only numbers are written, so the result can be placed in SQL text as it is: "(1,2,3)".
    public static String formatIds(Iterable<? extends Number> ids) {
        StringBuilder sb = new StringBuilder("(");
        for (Number id : ids) {
            // Commas go only before the second and later ids. No ids give "()", and each Number is
            // truncated to a long.
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(id.longValue());
        }
        return sb.append(')').toString();
    }

    @Override
    public long persist(EventContext context, EventRecord event) {
        ContentValues values = new ContentValues();
        values.put("backend_name", context.backendName);
        values.put("event_name", event.name);
        values.put("payload", event.payload);
        // Returns the new row's _id; a failed insert throws SQLException instead of returning -1.
        return getDatabase().insertOrThrow("events", null, values);
    }

    // Commits when the action returns; an exception rolls back and reaches the caller.
    @Override
    public Object runCritical(GuardedAction action) {
        SQLiteDatabase db = getDatabase();
        // A nested call, such as recordDrop inside another critical section, joins the outer
        // transaction. That transaction commits only if every level marked itself successful.
        db.beginTransaction();
        try {
            Object result = action.perform();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void recordDrop(DropRecord drop) {
        runCritical(() -> {
            SQLiteDatabase db = getDatabase();
            // Reasons are stored by enum name, so renaming a constant starts a new row instead of
            // adding to the old one.
            String reason = drop.reason.name();
            SQLiteStatement update = db.compileStatement(
                    "UPDATE drops SET count = count + ? WHERE source = ? AND reason = ?");
            update.bindLong(1, drop.count);
            update.bindString(2, drop.source);
            update.bindString(3, reason);
            // Updates first and inserts only when no row matched. Example: a first drop of 3
            // inserts count 3, and a later drop of 2 for the same source and reason makes it 5.
            // The transaction keeps the pair atomic.
            if (update.executeUpdateDelete() == 0) {
                ContentValues values = new ContentValues();
                values.put("source", drop.source);
                values.put("reason", reason);
                values.put("count", drop.count);
                db.insertOrThrow("drops", null, values);
            }
            return null;
        });
    }
}
