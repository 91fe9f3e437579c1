/*
 * Creates the messages table on first open and keeps schema version 1. One helper is made per
 * database name, so different names give separate files with the same table.
 */
package app.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens one account's message database; its one table is the one MessageStore reads and writes. */
public final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name) {
        // No cursor factory and version 1; name picks the database file.
        super(context, name, null, 1);
    }

    /** The socket thread and the screens may open a new database at once, so both may get here. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a local autoincrement key, and server_id is 0 unless set. Flags are 0/1 integers,
        // is_read starts at 0, and send_state starts at 1 when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT 0,"
                + " conversation_id TEXT, conversation_name TEXT, sender_tel TEXT, sender_name TEXT,"
                + " sender_head_url TEXT, message_type TEXT, media_url TEXT, content TEXT, timestamp INTEGER,"
                + " is_group INTEGER DEFAULT 0, is_outgoing INTEGER DEFAULT 0, is_read INTEGER DEFAULT 0,"
                + " send_state INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
