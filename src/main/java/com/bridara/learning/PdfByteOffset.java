/*
 * Turns an untyped value into a PDF byte offset: non-numbers give null, invalid numbers throw, and
 * accepted values return as a Long.
 */
package com.bridara.learning;

final class PdfByteOffset {
  private PdfByteOffset() {
  }

  static Long parse(Object value) {
    if (!(value instanceof Number)) {
      return null;
    }
    final Number numeric = (Number) value;
    final double asDouble = numeric.doubleValue();
    // Accept only non-negative whole numbers within the exactly representable double range.
    if (!Double.isFinite(asDouble) || asDouble < 0
        || asDouble > 9.007199254740991E15
        || asDouble != Math.rint(asDouble)) {
      throw new IllegalArgumentException("Invalid PDF byte offset");
    }
    return numeric.longValue();
  }
}
