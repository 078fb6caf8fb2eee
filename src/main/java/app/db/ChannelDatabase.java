/*
 * Keeps channel rows in SQLite, one table per cleaned name, and turns them back into ChannelEntry
 * objects or plain channel names. Like the category store, each table operation passes the name
 * through replaceTableNameSymbols and then ensureTableExists before touching the table, and SQL
 * text here also wraps the name with quoted. Besides plain inserts, reads, deletes and clears,
 * insertChannelWithHistory makes room in a table that has reached 20 rows, using getChannelCount
 * and getLastStreamId, before inserting. The channels and channelNames vectors belong to the
 * instance and are refilled by each read.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanotec.flix.ModelDispatch;

import java.util.Vector;

import model.category.ChannelEntry;

public class ChannelDatabase extends SQLiteOpenHelper {
    public  Context context;
    /**
     * getChannels clears this Vector, refills it and returns it directly, so every caller shares
     * this one object and sees it change on the next read.
     */
    public  Vector<ChannelEntry> channels = new Vector<>();
    /**
     * This follows the same sharing rule as channels, but is filled by getChannelNames.
     */
    public  Vector<String> channelNames = new Vector<>();

    public ChannelDatabase(Context context) {
        // The version stays 1 with empty onCreate and onUpgrade, because each named table is
        // created on demand through ensureTableExists.
        super(context, "LiveTvChannelsDB11", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertChannel(ChannelEntry channelEntry, String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("channel_num", channelEntry.channelNum);
            contentValues.put("channel_name", channelEntry.channelName);
            contentValues.put("channel_stream_id", channelEntry.channelStreamId);
            contentValues.put("channel_stream_icon", channelEntry.channelStreamIcon);
            contentValues.put("channel_cat_id", channelEntry.channelCatId);
            contentValues.put("channel_archive", channelEntry.channelArchive);
            contentValues.put("channel_archive_duration", channelEntry.channelArchiveDuration);
            // The current-program columns always start as empty strings. No method in this class
            // writes them later.
            contentValues.put("channel_cur_program", "");
            contentValues.put("channel_cur_program_progress", "");
            contentValues.put("channel_list_position", Integer.valueOf(channelEntry.channelListPosition));
            // The name is quoted only in SQL text. ensureTableExists receives it unquoted, because
            // there it is a bound value compared against sqlite_master.
            writableDatabase.insert(quoted(table), null, contentValues);
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertChannels(Vector<ChannelEntry> entries, String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // This single ContentValues is reused for the whole batch. All ten keys are put on
            // each pass, so nothing from the previous channel carries over.
            ContentValues contentValues = new ContentValues();
            for (ChannelEntry channel : entries) {
                contentValues.put("channel_num", channel.channelNum);
                contentValues.put("channel_name", channel.channelName);
                contentValues.put("channel_stream_id", channel.channelStreamId);
                contentValues.put("channel_stream_icon", channel.channelStreamIcon);
                contentValues.put("channel_cat_id", channel.channelCatId);
                contentValues.put("channel_archive", channel.channelArchive);
                contentValues.put("channel_archive_duration", channel.channelArchiveDuration);
                contentValues.put("channel_cur_program", "");
                contentValues.put("channel_cur_program_progress", "");
                contentValues.put("channel_list_position", Integer.valueOf(channel.channelListPosition));
                writableDatabase.insert(quoted(table), null, contentValues);
            }
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector<ChannelEntry> getChannels(String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.channels.clear();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + quoted(table), new String[0]);
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    do {
                        // Every column, channel_list_position included, is read as a string and
                        // passed to the ten-string ChannelEntry constructor in this order: number,
                        // name, stream id, icon, category id, archive, archive duration, current
                        // program, progress, list position.
                        ChannelEntry channelEntry = new ChannelEntry(rawQuery.getString(rawQuery.getColumnIndex("channel_num")), rawQuery.getString(rawQuery.getColumnIndex("channel_name")), rawQuery.getString(rawQuery.getColumnIndex("channel_stream_id")), rawQuery.getString(rawQuery.getColumnIndex("channel_stream_icon")), rawQuery.getString(rawQuery.getColumnIndex("channel_cat_id")), rawQuery.getString(rawQuery.getColumnIndex("channel_archive")), rawQuery.getString(rawQuery.getColumnIndex("channel_archive_duration")), rawQuery.getString(rawQuery.getColumnIndex("channel_cur_program")), rawQuery.getString(rawQuery.getColumnIndex("channel_cur_program_progress")), rawQuery.getString(rawQuery.getColumnIndex("channel_list_position")));
                        this.channels.add(channelEntry);
                    } while (rawQuery.moveToNext());
                }
                rawQuery.close();
            }
            rawQuery.close();
            ModelDispatch.close(readableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When an exception stops the read partway, the rows added so far are returned. When it
        // happens before the clear, the previous read's rows are returned.
        return this.channels;
    }

    public Vector<String> getChannelNames(String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.channelNames.clear();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + quoted(table), new String[0]);
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    do {
                        // Only channel_name is read, one entry per row, so duplicate names appear
                        // as many times as their rows.
                        this.channelNames.add(rawQuery.getString(rawQuery.getColumnIndex("channel_name")));
                    } while (rawQuery.moveToNext());
                }
                rawQuery.close();
            }
            rawQuery.close();
            ModelDispatch.close(readableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.channelNames;
    }

    // Strips characters that are not kept in table names
    public final String replaceTableNameSymbols(String name) {
        // For example "sport-hd_1.0" becomes "sporthd10", and "a-b" and "a_b" land in the same
        // table "ab".
        return name.replaceAll("[-,.:/+_]", "");
    }

    // Double-quotes a table name for SQL text, so spaces, quotes and other symbols stay part of it
    static String quoted(String name) {
        // For example the name my"tv becomes "my""tv": each inner double quote is doubled, then
        // the whole name is wrapped.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void createTable(String table) {
        try {
            // All data columns are TEXT, so numeric fields such as the list position are stored
            // and returned as text.
            getWritableDatabase().execSQL("CREATE TABLE " + quoted(table) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, channel_num TEXT,channel_name TEXT,channel_stream_id TEXT,channel_stream_icon TEXT,channel_cat_id TEXT,channel_archive TEXT,channel_archive_duration TEXT,channel_cur_program TEXT,channel_cur_program_progress TEXT,channel_list_position TEXT)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void ensureTableExists(String table) {
        boolean exists;
        try {
            // Any row from sqlite_master means the table exists. A failed or null query counts as
            // missing, so createTable is attempted.
            Cursor rawQuery = getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
            if (rawQuery != null) {
                if (rawQuery.getCount() > 0) {
                    exists = true;
                } else {
                    exists = false;
                }
                rawQuery.close();
            } else {
                exists = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            exists = false;
        }
        try {
            if (!exists) {
                createTable(table);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Once the table holds 20 rows, the stream of the first row is removed before the new channel is added
    public void insertChannelWithHistory(ChannelEntry channelEntry, String tableName) {
        // The count is queried again for the log line, and each getChannelCount call runs its own
        // ensureTableExists and count.
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            Log.d("LiveTvChannelsDB", "insertCatData: " + getChannelCount(table));
            long channelCount = getChannelCount(table);
            // Trace: with 19 rows the entry is inserted here and the table reaches 20. With 20 or
            // more rows, control falls through to the delete path below.
            if (channelCount < 20L) {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("channel_num", channelEntry.channelNum);
                contentValues.put("channel_name", channelEntry.channelName);
                contentValues.put("channel_stream_id", channelEntry.channelStreamId);
                contentValues.put("channel_stream_icon", channelEntry.channelStreamIcon);
                contentValues.put("channel_cat_id", channelEntry.channelCatId);
                contentValues.put("channel_archive", channelEntry.channelArchive);
                contentValues.put("channel_archive_duration", channelEntry.channelArchiveDuration);
                contentValues.put("channel_cur_program", "");
                contentValues.put("channel_cur_program_progress", "");
                contentValues.put("channel_list_position", Integer.valueOf(channelEntry.channelListPosition));
                writableDatabase.insert(quoted(table), null, contentValues);
                ModelDispatch.close(writableDatabase);
                return;
            }
            // The delete below removes every row whose channel_stream_id matches this value. If
            // stream 42 holds the top row and one more row, both go: 20 rows drop to 18, and the
            // insert makes 19.
            String lastStreamId = getLastStreamId(table);
            Log.d("LiveTvChannelsDB", "insertHistoryCatChannelToPlaylistDB: " + lastStreamId);
            // Cleaning an already cleaned name changes nothing, so cleanedTable equals table.
            String cleanedTable = replaceTableNameSymbols(table);
            ensureTableExists(cleanedTable);
            SQLiteDatabase writableDatabase2 = getWritableDatabase();
            writableDatabase2.delete(quoted(cleanedTable), "channel_stream_id = ?", new String[]{String.valueOf(lastStreamId)});
            ModelDispatch.close(writableDatabase2);
            Log.d("LiveTvChannelsDB", "insertHistoryCatChannelToPlaylistDB: " + getChannelCount(table));
            SQLiteDatabase writableDatabase3 = getWritableDatabase();
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("channel_num", channelEntry.channelNum);
            contentValues2.put("channel_name", channelEntry.channelName);
            contentValues2.put("channel_stream_id", channelEntry.channelStreamId);
            contentValues2.put("channel_stream_icon", channelEntry.channelStreamIcon);
            contentValues2.put("channel_cat_id", channelEntry.channelCatId);
            contentValues2.put("channel_archive", channelEntry.channelArchive);
            contentValues2.put("channel_archive_duration", channelEntry.channelArchiveDuration);
            contentValues2.put("channel_cur_program", "");
            contentValues2.put("channel_cur_program_progress", "");
            contentValues2.put("channel_list_position", Integer.valueOf(channelEntry.channelListPosition));
            writableDatabase3.insert(quoted(table), null, contentValues2);
            ModelDispatch.close(writableDatabase3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no catch here, so errors from cleaning a name or from the query reach the caller.
     * insertChannelWithHistory calls this inside its own try. An empty table yields the empty
     * string.
     */
    public String getLastStreamId(String tableName) {
        String table = replaceTableNameSymbols(tableName);
        ensureTableExists(table);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String streamId = "";
        Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + quoted(table), new String[0]);
        if (rawQuery != null) {
            if (rawQuery.moveToFirst()) {
                streamId = rawQuery.getString(rawQuery.getColumnIndex("channel_stream_id"));
            }
            rawQuery.close();
        }
        rawQuery.close();
        ModelDispatch.close(readableDatabase);
        return streamId;
    }

    /**
     * The row count comes from DatabaseUtils.queryNumEntries on the quoted name. As in
     * getLastStreamId, failures propagate to the caller.
     */
    public final long getChannelCount(String tableName) {
        String table = replaceTableNameSymbols(tableName);
        ensureTableExists(table);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        long queryNumEntries = DatabaseUtils.queryNumEntries(readableDatabase, quoted(table));
        ModelDispatch.close(readableDatabase);
        return queryNumEntries;
    }

    public void deleteChannel(ChannelEntry channelEntry, String tableName) {
        String table = replaceTableNameSymbols(tableName);
        ensureTableExists(table);
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Every row with a matching stream id is deleted, not just one. Exceptions are not caught
        // here.
        writableDatabase.delete(quoted(table), "channel_stream_id = ?", new String[]{String.valueOf(channelEntry.channelStreamId)});
        ModelDispatch.close(writableDatabase);
    }

    public void clearTable(String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // Rows are removed but the table stays, so later calls find it in sqlite_master and
            // skip createTable.
            writableDatabase.execSQL("delete from " + quoted(table));
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
