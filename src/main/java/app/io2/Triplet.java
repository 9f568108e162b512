/*
 * Immutable holder of three values with value-based equality, usable as a map key or set element
 * when its components are.
 */
package app.io2;

import java.util.Objects;

public class Triplet<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static Triplet of(Object first, Object second, Object third) {
        return new Triplet(first, second, third);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triplet))
            return false;

        Triplet other = (Triplet) o;

        return Objects.equals(other.first, first) && Objects.equals(other.second, second) && Objects.equals(other.third, third);
    }

    @Override
    public int hashCode() {
        // Nulls count as 0, and XOR ignores order, so of(x, y, z) and of(y, x, z) hash alike
        // although equals tells them apart.
        return (first==null ? 0 : first.hashCode()) ^ (second==null ? 0 : second.hashCode()) ^ (third==null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "Triplet" + "{" + first + " " + second + " " + third + "}";
    }
}
