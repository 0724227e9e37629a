/*
 * Checks the expression parser: operator precedence, unary minus before parentheses and whole or
 * fractional results. It also covers refused input that gives null or throws, and decimal
 * separators that depend on the locale.
 */
package com.calbetra.component.textfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class SimpleMathParserTest {

  @Test
  void evaluatesExpressions() throws Exception {
    final SimpleMathParser parser = new SimpleMathParser(true, Locale.US);

    // Precedence gives 12*3 = 36, plus 4 = 40, returned as the Long 40. 3/4 has a fraction and
    // comes back as the Double 0.75. -(2+3)*2 = -10.
    assertEquals(40L, parser.eval("12*3+4"));
    assertEquals(0.75, parser.eval("3/4"));
    assertEquals(-10L, parser.eval("-(2+3)*2"));
  }

  @Test
  void illegalExpressions() throws Exception {
    final SimpleMathParser parser = new SimpleMathParser(false, Locale.US);

    // A trailing operator and division by zero give null. A minus right after an operator and a
    // trailing letter throw NumberFormatException instead.
    assertNull(parser.eval("3+"));
    assertNull(parser.eval("1/0"));
    assertThrows(NumberFormatException.class, () -> parser.eval("3*-2"));
    assertThrows(NumberFormatException.class, () -> parser.eval("3a"));
  }

  @Test
  void eachParserKeepsItsLocale() throws Exception {
    final SimpleMathParser german = new SimpleMathParser(true, Locale.GERMANY);
    // A second parser with another locale is built to show that it does not change the first
    // parser's locale. The German comma then reads 1,5*2 as 3.
    new SimpleMathParser(true, Locale.US);

    assertEquals(3L, german.eval("1,5*2"));
  }
}
