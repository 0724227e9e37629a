/*
 * Evaluates arithmetic text such as "3 * (4 + 1)" to a Number by recursive descent. The tokenizer
 * splits on operators and parentheses and keeps them as tokens. A one-token lookahead decides each
 * step: parseExpression handles + and -, parseTerm handles * and /, and parseFactor handles
 * parentheses and numbers. Numbers are read with the locale's NumberFormat, and NumberMath does
 * the arithmetic.
 */
package com.calbetra.component.textfield;

import com.calbetra.math.NumberMath;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.StringTokenizer;

final class SimpleMathParser {

	private static final String MULTIPLICATION_OPERATORS = "*/";
	private static final String SIGNS = "+-";
	private static final String ADDITION_OPERATORS = "+-";
	private static final String OPERATOR_SYMBOLS = "*/+-()";

	private StringTokenizer m_scanner;
	/**
	 * m_symbol is the token just consumed and m_nextSymbol is the lookahead; null means the input
	 * is exhausted.
	 */
	private String m_symbol;
	private String m_nextSymbol;

	private boolean m_lenientNumbers = true;
	private Locale locale;
	private NumberFormat m_format;

	public SimpleMathParser(boolean p_lenientNumbers, Locale locale) {
		this.m_lenientNumbers = p_lenientNumbers;
		this.locale = locale;
		// The decimal and grouping separators follow the given locale.
		m_format = NumberFormat.getNumberInstance(this.locale);
		m_format.setMinimumFractionDigits(0);
		m_format.setMaximumFractionDigits(10);
	}

	/**
	 * Evaluate expression that can contain numbers, the four basic operators
	 * and parentheses. Returns null for a null expression.
	 */
	public Number eval(String p_expression) throws ParseException {
		if (p_expression != null) {
			// The true flag returns delimiters as tokens, so "3*4" becomes "3", "*", "4".
			m_scanner = new StringTokenizer(p_expression, OPERATOR_SYMBOLS,
					true);
			// Primes the lookahead before any parse method inspects it.
			nextSymbol();
			final Number result = parseExpression();
			// A leftover token means input was not consumed, e.g. "3 4" stops after 3 and throws
			// with offset 0.
			if (m_nextSymbol != null) {
				throw new ParseException(p_expression, 0);
			}
			return result;
		}
		return null;
	}

	private Number parseTerm() throws ParseException {
		Number left = parseFactor();

		// Looping rather than recursing makes * and / left-associative: "8 / 2 * 2" gives (8/2)*2
		// = 8.
		while (nextSymbolIn(MULTIPLICATION_OPERATORS)) {
			nextSymbol();

			if ("*".equals(m_symbol)) {
				left = NumberMath.multiply(left, parseFactor());
			} else if ("/".equals(m_symbol)) {
				left = NumberMath.divide(left, parseFactor());
			}
		}
		return left;
	}

	private Number parseExpression() throws ParseException {
		int sign = 1;

		// The optional leading sign applies to the whole first term: "-3 * 2 + 4" gives -(3*2) + 4
		// = -2.
		if (nextSymbolIn(SIGNS)) {
			nextSymbol();

			if ("-".equals(m_symbol)) {
				sign = -1;
			}
		}

		Number left = NumberMath.applySign(parseTerm(), sign);

		while (nextSymbolIn(ADDITION_OPERATORS)) {
			nextSymbol();

			if ("+".equals(m_symbol)) {
				left = NumberMath.add(left, parseTerm());
			} else if ("-".equals(m_symbol)) {
				left = NumberMath.subtract(left, parseTerm());
			}
		}
		return left;
	}

	private Number parseFactor() throws ParseException {
		Number number = null;
		if (nextSymbolIn("(")) {
			nextSymbol();
			number = parseExpression();

			if (nextSymbolIn(")")) {
				nextSymbol();
			}
		} else {
			// Consumes the token as a number; at end of input m_symbol is null and the factor is
			// null.
			nextSymbol();

			if (m_symbol != null) {
				// Lenient mode sends any token to NumberFormat.parse, which reads a leading
				// number, so "3a" yields 3; strict mode accepts only all-digit tokens.
				if (m_lenientNumbers || m_symbol.chars().allMatch(Character::isDigit)) {
					try {
						number = m_format.parse(m_symbol);
					} catch (ParseException e) {
						// Bad numbers surface as an unchecked NumberFormatException, not as the
						// declared ParseException.
						throw new NumberFormatException(m_symbol);
					}
				} else {
					throw new NumberFormatException(m_symbol);
				}
			}
		}
		return number;
	}

	private boolean nextSymbolIn(String p_symbols) {
		boolean found = false;
		if (m_nextSymbol != null) {
			found = (p_symbols.indexOf(m_nextSymbol) >= 0);
		}
		return found;
	}

	private void nextSymbol() {
		m_symbol = m_nextSymbol;
		m_nextSymbol = null;

		// Whitespace between delimiters trims to empty and is skipped, so spaces never become
		// symbols.
		while (m_scanner.hasMoreTokens() && (m_nextSymbol == null)) {
			m_nextSymbol = m_scanner.nextToken().trim();

			if (m_nextSymbol.length() == 0) {
				m_nextSymbol = null;
			}
		}
	}

	/**
	 * Test method
	 */
	public static void main(String[] args) {
		SimpleMathParser parser = new SimpleMathParser(true,
				Locale.getDefault());

		try {
			System.out.println("3a * (4 + 1) = " + parser.eval("3a * (4 + 1)"));
			System.out.println("-3 + 4 = " + parser.eval("-3 + 4"));
			System.out.println("3 + 4 = " + parser.eval("3 + 4"));
			System.out.println("3 - 4 = " + parser.eval("3 - 4"));
			System.out.println("3 * 4 = " + parser.eval("3 * 4"));
			System.out.println("3 / 4 = " + parser.eval("3 / 4"));
			System.out.println("3 * 4 + 1 = " + parser.eval("3 * 4 + 1"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
