/*
 * Runs a bound statement as an insert (long result) or an update or delete (int result).
 */
package sqlite;

public interface SqliteStatement extends SqliteProgram {
	long executeInsert();

	int executeUpdateDelete();
}
