package com.calbetra.math;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Arithmetic on numbers of any type (as returned by a {@link java.text.NumberFormat}).
 * A null operand gives a null result; a result without fraction is a Long, any other a Double.
 */
public final class NumberMath {

	private NumberMath() {
	}

	public static Number add(Number a, Number b) {
		return (a == null || b == null) ? null : toNumber(toDecimal(a).add(toDecimal(b)));
	}

	public static Number subtract(Number a, Number b) {
		return (a == null || b == null) ? null : toNumber(toDecimal(a).subtract(toDecimal(b)));
	}

	public static Number multiply(Number a, Number b) {
		return (a == null || b == null) ? null : toNumber(toDecimal(a).multiply(toDecimal(b)));
	}

	/**
	 * Divides a by b.
	 *
	 * @return the quotient, or null if an operand is null or b is zero.
	 */
	public static Number divide(Number a, Number b) {
		if (a == null || b == null || toDecimal(b).signum() == 0) {
			return null;
		}
		// DECIMAL64 keeps 16 significant digits, so 1 / 3 is rounded instead of throwing for an
		// endless quotient.
		return toNumber(toDecimal(a).divide(toDecimal(b), MathContext.DECIMAL64));
	}

	/**
	 * @param sign 1 or -1.
	 * @return the number with the sign applied, or null for a null number.
	 */
	public static Number applySign(Number n, int sign) {
		return (n == null) ? null : toNumber(toDecimal(n).multiply(BigDecimal.valueOf(sign)));
	}

	private static BigDecimal toDecimal(Number n) {
		// Long and Integer convert exactly; other types go through toString, so Double 0.1 becomes
		// exactly 0.1. A NaN or infinite Double throws NumberFormatException.
		return (n instanceof Long || n instanceof Integer) ? BigDecimal.valueOf(n.longValue())
				: new BigDecimal(n.toString());
	}

	private static Number toNumber(BigDecimal d) {
		final BigDecimal stripped = d.stripTrailingZeros();
		// A whole result within long range becomes a Long: 2.50 * 2 gives Long 5, while 2.5 stays
		// a Double.
		if (stripped.scale() <= 0 && stripped.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
				&& stripped.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
			return Long.valueOf(stripped.longValueExact());
		}
		return Double.valueOf(d.doubleValue());
	}
}
