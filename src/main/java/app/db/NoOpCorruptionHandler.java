package app.db;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * {@link android.database.DatabaseErrorHandler} whose {@link #onCorruption} does nothing
 * (no delete / recovery).
 */
public final class NoOpCorruptionHandler implements DatabaseErrorHandler {
    /**
     * Ignores corruption on purpose, so the corrupt database file is neither deleted nor
     * recreated.
     */
    @Override
    public final void onCorruption(SQLiteDatabase dbObj) {}
}
