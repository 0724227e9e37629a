package com.calbetra.services.util;

import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.commons.text.translate.UnicodeUnpairedSurrogateRemover;

/**
 * Sanitizer for file names.
 */
public final class FileNameSanitizer {

  private static final String replacement = "_";

  private static final CharSequenceTranslator fileNameTranslator;
  private static final CharSequenceTranslator regexTranslator;

  static {
    final HashMap<String, String> replaceChars = new HashMap<>();

    replaceChars.put(" ", replacement);
    replaceChars.put("|", replacement);
    replaceChars.put("&", replacement);
    replaceChars.put(";", replacement);
    replaceChars.put(":", replacement);
    replaceChars.put("<", replacement);
    replaceChars.put(">", replacement);
    replaceChars.put("(", replacement);
    replaceChars.put(")", replacement);
    replaceChars.put("$", replacement);
    replaceChars.put("`", replacement);
    replaceChars.put("\\", replacement);
    replaceChars.put("\"", replacement);
    replaceChars.put("/", replacement);
    replaceChars.put("'", replacement);
    replaceChars.put("\t", replacement);
    replaceChars.put("\r\n", "");
    replaceChars.put("\n", "");
    replaceChars.put("*", replacement);
    replaceChars.put("?", replacement);
    replaceChars.put("!", replacement);
    replaceChars.put("[", replacement);
    replaceChars.put("]", replacement);
    replaceChars.put("{", replacement);
    replaceChars.put("}", replacement);
    replaceChars.put("#", replacement);
    replaceChars.put("~", replacement);
    replaceChars.put("=", replacement);
    replaceChars.put("%", replacement);
    replaceChars.put("+", replacement);
    replaceChars.put("@", replacement);
    replaceChars.put("^", replacement);
    replaceChars.put("\u00AC", replacement);

    replaceChars.put("\u0000", "");
    replaceChars.put("\u0001", "");
    replaceChars.put("\u0002", "");
    replaceChars.put("\u0003", "");
    replaceChars.put("\u0004", "");
    replaceChars.put("\u0005", "");
    replaceChars.put("\u0006", "");
    replaceChars.put("\u0007", "");
    replaceChars.put("\u0008", "");
    replaceChars.put("\u000B", "");
    replaceChars.put("\u000C", "");
    replaceChars.put("\u000E", "");
    replaceChars.put("\u000F", "");
    replaceChars.put("\u0010", "");
    replaceChars.put("\u0011", "");
    replaceChars.put("\u0012", "");
    replaceChars.put("\u0013", "");
    replaceChars.put("\u0014", "");
    replaceChars.put("\u0015", "");
    replaceChars.put("\u0016", "");
    replaceChars.put("\u0017", "");
    replaceChars.put("\u0018", "");
    replaceChars.put("\u0019", "");
    replaceChars.put("\u001A", "");
    replaceChars.put("\u001B", "");
    replaceChars.put("\u001C", "");
    replaceChars.put("\u001D", "");
    replaceChars.put("\u001E", "");
    replaceChars.put("\u001F", "");

    replaceChars.put("\u00A0", "");

    // Special characters (i18n)
    replaceChars.put("\u00A1", replacement);
    replaceChars.put("\u00A4", replacement);
    replaceChars.put("\u00A6", replacement);
    replaceChars.put("\u00B0", replacement);
    replaceChars.put("\u00E7", replacement);
    replaceChars.put("\u2002", "");
    replaceChars.put("\u2003", "");
    replaceChars.put("\u2009", "");
    replaceChars.put("\u200C", replacement);
    replaceChars.put("\u200D", replacement);
    replaceChars.put("\u200E", replacement);
    replaceChars.put("\u200F", replacement);
    replaceChars.put("\u2013", replacement);
    replaceChars.put("\u2014", replacement);
    replaceChars.put("\u2018", replacement);
    replaceChars.put("\u2019", replacement);
    replaceChars.put("\u201A", replacement);
    replaceChars.put("\u201C", replacement);
    replaceChars.put("\u201D", replacement);
    replaceChars.put("\u201E", replacement);
    replaceChars.put("\u2020", replacement);
    replaceChars.put("\u2021", replacement);
    replaceChars.put("\u2030", replacement);
    replaceChars.put("\u2039", replacement);
    replaceChars.put("\u203A", replacement);
    replaceChars.put("\u20AC", replacement);

    // Non-printable characters
    replaceChars.put("\uFFFE", "");
    replaceChars.put("\uFFFF", "");

    fileNameTranslator = new AggregateTranslator(
        new LookupTranslator(Collections.unmodifiableMap(replaceChars)),
        new UnicodeUnpairedSurrogateRemover()
    );
  }

  static {
    final HashMap<String, String> replaceChars = new HashMap<>();

    // special character within a regex pattern.
    replaceChars.put("\\", "\\\\");
    replaceChars.put("*", "\\*");
    replaceChars.put("[", "\\[");
    replaceChars.put("]", "\\]");
    replaceChars.put("(", "\\(");
    replaceChars.put(")", "\\)");
    replaceChars.put("{", "\\{");
    replaceChars.put("}", "\\}");
    replaceChars.put("|", "\\|");
    replaceChars.put(".", "\\.");
    replaceChars.put("^", "\\^");
    replaceChars.put("$", "\\$");
    replaceChars.put("+", "\\+");
    replaceChars.put("[", "\\[");
    replaceChars.put("?", "\\?");

    regexTranslator =
        new AggregateTranslator(new LookupTranslator(Collections.unmodifiableMap(replaceChars)));
  }

  /**
   * Sanitize any file names.
   * @param fileName the file name to be sanitized.
   * @return the sanitized file name.
   */
  public final static String sanitize(String fileName) {
    return fileNameTranslator.translate(fileName);
  }

  /**
   * Escape the input value for use within a regex pattern.
   * @param input the input value.
   * @return the escaped value.
   */
  public final static String escapeRegex(String input) {
    return regexTranslator.translate(input);
  }
}
