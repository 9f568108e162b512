/*
 * Declares the database operations this package relies on: compiling statements, raw and
 * structured queries (one taking a CancellationSignal), updates with a conflict algorithm, and
 * starting, marking and ending transactions. It also exposes lock and state checks, and closing
 * comes from Closeable.
 */
package sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {

	SqliteStatement compileStatement(final String sql);

	void beginTransaction();

	Cursor query(SqliteQuery query);

	int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs);

	String getPath();

	Cursor rawQuery(final String sql);

	boolean isOpen();

	void endTransaction();

	void setTransactionSuccessful();

	boolean inTransaction();

	void execSQL(final String sql);

	List getAttachedDbs();

	boolean isDbLockedByCurrentThread();

	void execSQLWithArgs(final String sql, final Object[] bindArgs);

	void yieldIfContendedSafely();

	Cursor queryWithSignal(SqliteQuery query, CancellationSignal cancellationSignal);
}
