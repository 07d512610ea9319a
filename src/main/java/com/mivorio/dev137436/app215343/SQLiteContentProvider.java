/*
 * Gives subclasses a ContentProvider whose writes run inside SQLite transactions: they supply the
 * database helper and the *InTransaction methods. The public insert, update and delete wrap each
 * call in a transaction and notify observers afterwards. applyBatch opens one transaction for the
 * whole batch and marks the current thread. The per-operation calls that the base applyBatch makes
 * back into insert, update and delete then join it instead of opening their own. Notifications
 * wait until the batch commits.
 */
package com.mivorio.dev137436.app215343;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A provider over one SQLite database. Each insert, update and delete runs in its own transaction,
 * or in the batch's one during applyBatch, and observers of the uri are told once it is committed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Per-thread flag, so only calls made on the batch's own thread skip opening a transaction;
     * writes from other threads still get their own.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();

    private SQLiteOpenHelper openHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values);

    protected abstract int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Taken once here; the database itself is opened later through getWritableDatabase on each
        // write.
        openHelper = getDatabaseHelper();
        return true;
    }

    protected SQLiteOpenHelper getOpenHelper() {
        return openHelper;
    }

    private boolean inBatch() {
        return Boolean.TRUE.equals(transactionActive.get());
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inside a batch there is no transaction of its own and no notification; applyBatch
        // notifies after the commit.
        if (inBatch()) {
            return insertInTransaction(openHelper.getWritableDatabase(), uri, values);
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(db, uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after endTransaction, so a re-query sees committed rows; a null
        // result sends no notification.
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (inBatch()) {
            return updateInTransaction(openHelper.getWritableDatabase(), uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(db, uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Zero rows changed sends no notification.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (inBatch()) {
            return deleteInTransaction(openHelper.getWritableDatabase(), uri, selection, selectionArgs);
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(db, uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Runs all operations in one transaction: all of them are stored, or none when one fails. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentProviderResult[] results;
        // Set before beginTransaction and cleared in finally, so a failed batch leaves the thread
        // unmarked; when an operation throws, setTransactionSuccessful is skipped, endTransaction
        // rolls every operation back, and no notifications are sent.
        transactionActive.set(true);
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            transactionActive.set(false);
            db.endTransaction();
        }
        // Each operation's uri is notified once whatever its row count: the set drops duplicates
        // and keeps first-seen order, so operations on uris A, B, A notify A then B.
        Set<Uri> changed = new LinkedHashSet<>();
        for (ContentProviderOperation operation : operations) {
            changed.add(operation.getUri());
        }
        for (Uri uri : changed) {
            notifyChange(uri);
        }
        return results;
    }
}
