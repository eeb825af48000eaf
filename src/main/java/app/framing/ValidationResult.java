/*
 * Holds the outcome of a validation: a validity flag, a reason, a rate stored as a fraction, and a
 * PCM size. The two-argument constructor always builds a failed result with pcmSize 0. toString
 * prints the rate as a percentage using Locale.US, so the decimal separator is a dot on any
 * device; for example, 0.123 prints as 12.3%.
 */
package app.framing;

import java.util.Locale;

public final class ValidationResult {
    public final boolean valid;
    public final String reason;
    public final double rate;
    public final int pcmSize;

    public ValidationResult(boolean valid, String reason, double rate, int pcmSize) {
        this.valid = valid;
        this.reason = reason;
        this.rate = rate;
        this.pcmSize = pcmSize;
    }

    public ValidationResult(String reason, double rate) {
        this(false, reason, rate, 0);
    }

    @Override
    public final String toString() {
        return String.format(Locale.US,
                "ValidationResult(valid=%b, rate=%.1f%%, pcmSize=%d, reason=%s)",
                valid, rate * 100, pcmSize, reason);
    }
}
