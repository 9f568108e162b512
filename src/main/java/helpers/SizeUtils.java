package helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Byte counts in a given unit: "b", "Kb", "Mb" or "Gb" (steps of 1024).
 */
public final class SizeUtils {

    public static final class Size {
        final double value;

        Size(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    private SizeUtils() {
    }

    // The value is rounded half up to precision decimals; an unknown unit throws.
    public static Size convert(String unit, long bytes, int precision) {
        int power;
        switch (unit) {
            case "b":
                power = 0;
                break;
            case "Kb":
                power = 1;
                break;
            case "Mb":
                power = 2;
                break;
            case "Gb":
                power = 3;
                break;
            default:
                throw new IllegalArgumentException("Unknown size unit: " + unit);
        }
        double value = bytes / Math.pow(1024, power);
        return new Size(BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).doubleValue());
    }
}
