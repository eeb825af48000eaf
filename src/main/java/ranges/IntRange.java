/*
 * Represents a closed integer range with step 1; a range is empty when first is greater than last,
 * and equality, hashing and text form all derive from first and last.
 */
package ranges;

public final class IntRange extends IntProgression {
  /**
   * Shared empty instance, since its first value 1 is greater than its last value 0.
   */
  public static final IntRange EMPTY = new IntRange(1, 0);

  public IntRange(int rangeStart, int rangeEnd) {
    super(rangeStart, rangeEnd, 1);
  }

  // All empty ranges are equal to each other, whatever their bounds.
  @Override
  public boolean equals(Object other) {
    if (other instanceof IntRange) {
      // Bounds are compared unless both ranges are empty.
      if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
        IntProgression otherProgression = (IntProgression)other;
        int otherFirst = otherProgression.first;
        if (this.first != otherFirst) {
          return false;
        }

        int otherLast = ((IntProgression)other).last;
        if (this.last != otherLast) {
          return false;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Every empty range hashes to -1, which matches equals; for example, 2..5 hashes to 2*31+5 =
    // 67.
    return this.isEmpty() ? -1 : this.first * 31 + this.last;
  }

  @Override
  public boolean isEmpty() {
    return this.first > this.last;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.first);
    builder.append("..");
    builder.append(this.last);
    return builder.toString();
  }
}
