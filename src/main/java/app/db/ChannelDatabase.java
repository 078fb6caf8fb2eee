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

import constants.Constants;
import model.category.ChannelEntry;

public class ChannelDatabase extends SQLiteOpenHelper {
    public  Context context;
    public  Vector<ChannelEntry> channels = new Vector<>();
    public  Vector<String> channelNames = new Vector<>();

    /**
     * Version 1 with empty onCreate and onUpgrade. Each channel table is created by name on first
     * use through ensureTableExists.
     */
    public ChannelDatabase(Context context2) {
        super(context2, "LiveTvChannelsDB11", null, 1);
        this.context = context2;
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    /**
     * Both current-program columns are always written as empty strings.
     */
    public void insertChannel(ChannelEntry channelEntry, String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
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
            writableDatabase.insert(quoted(replaceTableNameSymbols), null, contentValues);
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every channel becomes a new row, and existing rows are kept, so repeating a batch stores
     * duplicates. All keys are overwritten on each pass, so the shared ContentValues carries
     * nothing over. If an insert throws, earlier rows stay and the rest are dropped.
     */
    public void insertChannels(Vector<ChannelEntry> vector, String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            for (ChannelEntry next : vector) {
                contentValues.put("channel_num", next.channelNum);
                contentValues.put("channel_name", next.channelName);
                contentValues.put("channel_stream_id", next.channelStreamId);
                contentValues.put("channel_stream_icon", next.channelStreamIcon);
                contentValues.put("channel_cat_id", next.channelCatId);
                contentValues.put("channel_archive", next.channelArchive);
                contentValues.put("channel_archive_duration", next.channelArchiveDuration);
                contentValues.put("channel_cur_program", "");
                contentValues.put("channel_cur_program_progress", "");
                contentValues.put("channel_list_position", Integer.valueOf(next.channelListPosition));
                writableDatabase.insert(quoted(replaceTableNameSymbols), null, contentValues);
            }
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This clears and refills the shared channels vector and returns that same instance. An
     * earlier result changes on the next call, and after an error it holds only the rows read so
     * far. Every column, channel_list_position included, is read back as a string.
     */
    public Vector<ChannelEntry> getChannels(String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.channels.clear();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + quoted(replaceTableNameSymbols), new String[0]);
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    do {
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
        return this.channels;
    }

    /**
     * The same shared-instance rule applies to channelNames. There is one entry per row, and
     * duplicates are kept.
     */
    public Vector<String> getChannelNames(String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.channelNames.clear();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + quoted(replaceTableNameSymbols), new String[0]);
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    do {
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
    public final String replaceTableNameSymbols(String str) {
        // For example "live-tv_1.2" becomes "livetv12", so names that differ only in these symbols
        // share one table.
        return str.replaceAll("[-,.:/+_]", "");
    }

    // Double-quotes a table name for SQL text, so spaces, quotes and other symbols stay part of it
    static String quoted(String str) {
        return "\"" + str.replace("\"", "\"\"") + "\"";
    }

    public void createTable(String str) {
        try {
            getWritableDatabase().execSQL("CREATE TABLE " + quoted(str) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, channel_num TEXT,channel_name TEXT,channel_stream_id TEXT,channel_stream_icon TEXT,channel_cat_id TEXT,channel_archive TEXT,channel_archive_duration TEXT,channel_cur_program TEXT,channel_cur_program_progress TEXT,channel_list_position TEXT)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure in the lookup counts as a missing table and CREATE TABLE is tried. If the table
     * does exist, that CREATE fails and createTable only logs it.
     */
    public final void ensureTableExists(String str) {
        boolean exists;
        try {
            Cursor rawQuery = getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{str});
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
                createTable(str);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Once the table holds 20 rows, the stream of the first row is removed before the new channel is added
    public void insertChannelWithHistory(ChannelEntry channelEntry, String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            Log.d("LiveTvChannelsDB", "insertCatData: " + getChannelCount(replaceTableNameSymbols));
            // With 19 rows the channel is simply added, making 20. From then on every call takes
            // the replace path below.
            long channelCount = getChannelCount(replaceTableNameSymbols);
            String constant = Constants.value;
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
                writableDatabase.insert(quoted(replaceTableNameSymbols), null, contentValues);
                ModelDispatch.close(writableDatabase);
                return;
            }
            // The stream id comes from the first row of a SELECT with no ORDER BY. Every row with
            // that id is deleted, so a stream stored twice frees two slots and the table ends
            // below 20 after the insert.
            String lastStreamId = getLastStreamId(replaceTableNameSymbols);
            Log.d("LiveTvChannelsDB", "insertHistoryCatChannelToPlaylistDB: " + lastStreamId);
            // Cleaning an already cleaned name leaves it unchanged, so this targets the same
            // table.
            String replaceTableNameSymbols2 = replaceTableNameSymbols(replaceTableNameSymbols);
            ensureTableExists(replaceTableNameSymbols2);
            SQLiteDatabase writableDatabase2 = getWritableDatabase();
            writableDatabase2.delete(quoted(replaceTableNameSymbols2), "channel_stream_id = ?", new String[]{String.valueOf(lastStreamId)});
            ModelDispatch.close(writableDatabase2);
            Log.d("LiveTvChannelsDB", "insertHistoryCatChannelToPlaylistDB: " + getChannelCount(replaceTableNameSymbols));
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
            writableDatabase3.insert(quoted(replaceTableNameSymbols), null, contentValues2);
            ModelDispatch.close(writableDatabase3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stream id of the first row the query yields, or "" when the table is empty.
     * Errors are not caught here and reach the caller.
     */
    public String getLastStreamId(String str) {
        String replaceTableNameSymbols = replaceTableNameSymbols(str);
        ensureTableExists(replaceTableNameSymbols);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String str2 = "";
        Cursor rawQuery = readableDatabase.rawQuery(android.support.v4.media.b_2.f("SELECT * FROM ", quoted(replaceTableNameSymbols)), new String[0]);
        if (rawQuery != null) {
            if (rawQuery.moveToFirst()) {
                str2 = rawQuery.getString(rawQuery.getColumnIndex("channel_stream_id"));
            }
            rawQuery.close();
        }
        rawQuery.close();
        ModelDispatch.close(readableDatabase);
        return str2;
    }

    /**
     * A missing table is created first, so a new name counts 0. Errors are not caught here.
     */
    public final long getChannelCount(String str) {
        String replaceTableNameSymbols = replaceTableNameSymbols(str);
        ensureTableExists(replaceTableNameSymbols);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        long queryNumEntries = DatabaseUtils.queryNumEntries(readableDatabase, quoted(replaceTableNameSymbols));
        ModelDispatch.close(readableDatabase);
        return queryNumEntries;
    }

    /**
     * Removes every row with this stream id, not only one. Errors are not caught here.
     */
    public void deleteChannel(ChannelEntry channelEntry, String str) {
        String replaceTableNameSymbols = replaceTableNameSymbols(str);
        ensureTableExists(replaceTableNameSymbols);
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete(quoted(replaceTableNameSymbols), "channel_stream_id = ?", new String[]{String.valueOf(channelEntry.channelStreamId)});
        ModelDispatch.close(writableDatabase);
    }

    /**
     * Deletes all rows but keeps the table, so later inserts need no CREATE.
     */
    public void clearTable(String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.execSQL("delete from " + quoted(replaceTableNameSymbols));
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
