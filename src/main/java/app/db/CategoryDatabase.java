package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanotec.flix.ModelDispatch;

import java.util.Vector;

import model.category.ParentLiveCategory;

public class CategoryDatabase extends SQLiteOpenHelper {
    public Context context;
    public Vector<ParentLiveCategory> categories = new Vector<>();

    public CategoryDatabase(Context context2) {
        super(context2, "LiveTvCatDB11", null, 1);

        this.context = context2;
    }

    /**
     * The database is opened at version 1 and never builds tables here. Each category table is
     * created by name on first use through ensureTableExists.
     */
    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    /**
     * Every category becomes a new row, and existing rows are kept, so storing the same list twice
     * duplicates it. All four keys are overwritten on each pass, so the shared ContentValues
     * carries nothing over. If an insert throws, the rows already written stay and the rest are
     * dropped.
     */
    public void insertCategories(Vector<ParentLiveCategory> vector, String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            for (ParentLiveCategory next : vector) {
                contentValues.put("catid", next.categoryId);
                contentValues.put("catname", next.categoryName);
                contentValues.put("parentid", next.parentId);
                contentValues.put("listposition", Integer.valueOf(next.index));
                writableDatabase.insert(replaceTableNameSymbols, null, contentValues);
            }
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This clears and refills the shared categories vector and returns that same instance, so a
     * result from an earlier call changes on the next call. After an error it holds only the rows
     * read so far.
     */
    public Vector<ParentLiveCategory> loadCategories(String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.categories.clear();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + replaceTableNameSymbols, new String[0]);
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    do {
                        String string = rawQuery.getString(rawQuery.getColumnIndex("catid"));
                        String string2 = rawQuery.getString(rawQuery.getColumnIndex("catname"));
                        String string3 = rawQuery.getString(rawQuery.getColumnIndex("parentid"));
                        // listposition is stored as TEXT and parsed back. A non-numeric value ends
                        // the read at that row.
                        String string4 = rawQuery.getString(rawQuery.getColumnIndex("listposition"));
                        this.categories.add(new ParentLiveCategory(string, string2, string3, Integer.parseInt(string4)));
                    } while (rawQuery.moveToNext());
                }
                rawQuery.close();
            }
            rawQuery.close();
            ModelDispatch.close(readableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.categories;
    }

    public void clearTable(String str) {
        try {
            String replaceTableNameSymbols = replaceTableNameSymbols(str);
            ensureTableExists(replaceTableNameSymbols);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.execSQL("delete from " + replaceTableNameSymbols);
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Strips characters that are not kept in table names
    public final String replaceTableNameSymbols(String str) {
        // For example "live-tv_1.2" becomes "livetv12", so names that differ only in these symbols
        // share one table.
        return str.replaceAll("[-,.:/+_]", "");
    }

    public void createTable(String str) {
        try {
            getWritableDatabase().execSQL("CREATE TABLE " + str + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, catid TEXT,catname TEXT,parentid TEXT,listposition TEXT)");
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
}
