package com.dormeren.ansheedmp3;

import android.content.ContentProvider;

/**
 * Base class for content providers that keeps a per-thread transaction flag.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread has its own flag, so a transaction on one thread does not affect another. The
     * flag reads as null until it is set.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
