package sqlite;

/**
 * A query a SqliteDatabase runs.
 */
public interface SqliteQuery {
}
