/*
 * Binds values to a compiled program's parameters by index, one method per value type, and is
 * closed through Closeable.
 */
package sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {
	void bindString(int index, String value);

	void bindLong(int index, long value);

	void bindBlob(int index, byte[] value);

	void bindNull(int index);

	void bindDouble(int index, double value);
}
