/*
 * Stores live-TV category rows in SQLite, one table per caller-supplied name, and reads them back
 * as ParentLiveCategory objects. Each table operation first cleans the name with
 * replaceTableNameSymbols and then calls ensureTableExists, which calls createTable when
 * sqlite_master has no entry for that name, so callers never create tables themselves. Loads
 * refill the one categories vector owned by the instance. The insert, load and clear methods catch
 * their own exceptions and print them instead of throwing.
 */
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
    /**
     * loadCategories clears and refills this same Vector and returns it, so a reference kept from
     * an earlier load changes on the next one.
     */
    public Vector<ParentLiveCategory> categories = new Vector<>();

    public CategoryDatabase(Context context) {
        // The version stays 1 and onCreate and onUpgrade are empty, because tables are made only
        // on demand by ensureTableExists.
        super(context, "LiveTvCatDB11", null, 1);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertCategories(Vector<ParentLiveCategory> entries, String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // One ContentValues serves every row, which works because all four keys are put again
            // on each pass and overwrite the previous category's values.
            ContentValues contentValues = new ContentValues();
            for (ParentLiveCategory category : entries) {
                contentValues.put("catid", category.categoryId);
                contentValues.put("catname", category.categoryName);
                contentValues.put("parentid", category.parentId);
                contentValues.put("listposition", Integer.valueOf(category.index));
                writableDatabase.insert(table, null, contentValues);
            }
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector<ParentLiveCategory> loadCategories(String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase readableDatabase = getReadableDatabase();
            this.categories.clear();
            Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM " + table, new String[0]);
            if (rawQuery != null) {
                if (rawQuery.moveToFirst()) {
                    do {
                        String categoryId = rawQuery.getString(rawQuery.getColumnIndex("catid"));
                        String categoryName = rawQuery.getString(rawQuery.getColumnIndex("catname"));
                        String parentId = rawQuery.getString(rawQuery.getColumnIndex("parentid"));
                        String listPosition = rawQuery.getString(rawQuery.getColumnIndex("listposition"));
                        // listposition is stored as TEXT and parsed back here. A null or
                        // non-numeric value throws, the catch ends the load, and the rows read
                        // before it stay in the vector.
                        this.categories.add(new ParentLiveCategory(categoryId, categoryName, parentId, Integer.parseInt(listPosition)));
                    } while (rawQuery.moveToNext());
                }
                rawQuery.close();
            }
            rawQuery.close();
            ModelDispatch.close(readableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the exception came before the clear, for example a null tableName failing in
        // replaceAll, this still returns the previous load's rows.
        return this.categories;
    }

    public void clearTable(String tableName) {
        try {
            String table = replaceTableNameSymbols(tableName);
            ensureTableExists(table);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.execSQL("delete from " + table);
            ModelDispatch.close(writableDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Strips characters that are not kept in table names
    public final String replaceTableNameSymbols(String name) {
        // For example "news-uk_1.0" becomes "newsuk10". Distinct names can meet in one table:
        // "a-b" and "a_b" both become "ab".
        return name.replaceAll("[-,.:/+_]", "");
    }

    public void createTable(String table) {
        try {
            getWritableDatabase().execSQL("CREATE TABLE " + table + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, catid TEXT,catname TEXT,parentid TEXT,listposition TEXT)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void ensureTableExists(String table) {
        boolean exists;
        try {
            // The name is a bound argument here. Any returned row means the table exists, and a
            // failed query counts as missing, which leads to a create attempt.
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
}
