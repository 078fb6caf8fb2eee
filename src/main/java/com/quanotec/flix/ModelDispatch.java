/*
 * Moves catalogue parsing off the main thread and controls when SQLite databases get closed.
 * dispatch parses a JSON array on a background pool and hands each object to a static method of a
 * class picked by kind. It then calls the instance's a(Object) with "[]" on the main thread, first
 * marking the instance so the nested dispatch call returns false. liveBatch runs
 * backgroundOriginal inside one transaction. close and the beginUiLoad/endUiLoad pair defer
 * closing to the end of a UI load, and neither of them closes a database held by a running batch.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelDispatch {
    /**
     * Two worker threads that lower their own priority before running a task, so at most two
     * parses run at once.
     */
    private static final java.util.concurrent.ExecutorService work = java.util.concurrent.Executors.newFixedThreadPool(2, (Runnable runnable) -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();
    }, "Flix-ModelDispatch"));

    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The instances marked here are those whose callback is being re-entered.
     */
    private static final Set<Object> returning = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    /**
     * These databases are inside a liveBatch transaction, and close and endUiLoad leave them open.
     */
    private static final Set<SQLiteDatabase> batched = Collections.newSetFromMap(new ConcurrentHashMap<SQLiteDatabase, Boolean>());

    /**
     * This per-thread set of deferred closes exists only between beginUiLoad and endUiLoad on the
     * same thread.
     */
    private static final ThreadLocal<Set<SQLiteDatabase>> uiReads = new ThreadLocal<>();

    public static void beginUiLoad() {
        uiReads.set(new HashSet<SQLiteDatabase>());
    }

    /**
     * The set is removed first, so a later close on this thread closes at once. An endUiLoad
     * without a matching beginUiLoad does nothing.
     */
    public static void endUiLoad() {
        Set<SQLiteDatabase> opened = uiReads.get();
        uiReads.remove();
        if (opened == null) return;
        for (SQLiteDatabase database : opened) if (!batched.contains(database)) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
        }
    }

    // Parses the catalogue off the main thread, then re-enters the original callback with an empty list.
    public static boolean dispatch(Object instance, Object json, String kind) {
        // A marked instance returns false exactly once and loses its mark. Every other call is
        // taken over and returns true.
        if (returning.remove(instance)) return false;
        work.execute(() -> {
            try {
                JSONArray items = new JSONArray(String.valueOf(json));
                Class<?> catalogue = Class.forName(kind.equals("movies") ? "n8.n" : "n8.u");
                Method adder = catalogue.getMethod("a", JSONObject.class, Calendar.class);
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                for (int index = 0; index < items.length(); index++)
                    adder.invoke(null, items.getJSONObject(index), calendar);
                Activity activity = (Activity) instance.getClass().getField("a").get(instance);
                // The callback runs on the main thread and is skipped when the activity is
                // finishing or destroyed.
                main.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        returning.add(instance);
                        instance.getClass().getMethod("a", Object.class).invoke(instance, "[]");
                    } catch (Exception ignored) {
                        // The mark is cleared when the invocation throws, so a later call is not
                        // passed through by mistake.
                        returning.remove(instance);
                    }
                });
            } catch (Exception failure) {
                // A parse or reflection failure is reported through StartupFlow.failed on the main
                // thread unless the activity is finishing. If the activity itself cannot be read,
                // the failure is dropped.
                try {
                    Activity activity = (Activity) instance.getClass().getField("a").get(instance);
                    main.post(() -> {
                        if (!activity.isFinishing()) StartupFlow.failed(activity);
                    });
                } catch (Exception ignored) {
                }
            }
        });
        return true;
    }

    // Runs the original background work inside one transaction on the activity's catalogue database.
    public static Object liveBatch(Object instance, Object[] args) {
        SQLiteDatabase catalogue = null;
        boolean transaction = false;
        try {
            Object owner = instance.getClass().getField("a").get(instance);
            String helper = instance.getClass().getName().endsWith("$c0") ? "i0" : "j0";
            SQLiteOpenHelper databaseHelper = (SQLiteOpenHelper) owner.getClass().getField(helper).get(owner);
            // Without a helper, backgroundOriginal runs directly, with no transaction.
            if (databaseHelper == null) return instance.getClass().getMethod("backgroundOriginal", Object[].class).invoke(instance, (Object) args);
            catalogue = databaseHelper.getWritableDatabase();
            // The database is marked before the transaction begins, so a close requested during
            // backgroundOriginal through close or endUiLoad leaves it open.
            batched.add(catalogue);
            transaction = true;
            catalogue.beginTransaction();
            Object result = instance.getClass().getMethod("backgroundOriginal", Object[].class).invoke(instance, (Object) args);
            // This line is reached only when backgroundOriginal returns normally. Otherwise the
            // endTransaction in finally rolls the work back.
            catalogue.setTransactionSuccessful();
            return result;
        } catch (Exception failure) {
            Log.e("FlixPrepare", "Catalogue database preparation failed", failure);
            // Failures are logged and returned as an empty string.
            return "";
        } finally {
            if (catalogue != null) {
                try {
                    // endTransaction commits if the transaction was marked successful and rolls
                    // back otherwise. After that the batch mark is removed and the database is
                    // closed.
                    if (catalogue.inTransaction()) catalogue.endTransaction();
                } catch (Exception ignored) {
                }
                if (transaction) batched.remove(catalogue);
                try {
                    catalogue.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void close(SQLiteDatabase database) {
        // Null and batched databases are left alone. During a UI load the close is deferred to
        // endUiLoad; otherwise it happens now.
        if (database == null || batched.contains(database)) return;
        Set<SQLiteDatabase> opened = uiReads.get();
        if (opened != null) opened.add(database);
        else database.close();
    }
}
