package com.mivorio.dev137436.app215343;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Kept per thread, so each thread sees only its own transaction state.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();

}
