package results;

/**
 * A value with its outcome, read under the names its users give them: first (value, password,
 * code, data, x) and second (success, confirmed, y).
 */
public class PackageResult<A, B> {
    public final A first;
    public final A value;
    public final A password;
    public final A code;
    public final A data;
    public final A x;
    public final B second;
    public final B success;
    public final B confirmed;
    public final B y;

    public PackageResult(A first, B second) {
        this.first = this.value = this.password = this.code = this.data = this.x = first;
        this.second = this.success = this.confirmed = this.y = second;
    }

    public static <A, B> PackageResult<A, B> of(A first, B second) {
        return new PackageResult<>(first, second);
    }
}
