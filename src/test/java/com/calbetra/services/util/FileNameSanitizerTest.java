/*
 * Checks FileNameSanitizer's two helpers with fixed inputs.
 */
package com.calbetra.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FileNameSanitizerTest {

  @Test
  void replacesCharactersUnfitForFileNamesAndEscapesRegex() {
    // Space, colon and question mark each become an underscore, while the trailing newline is
    // dropped.
    assertEquals("my_receipt_2021_.pdf", FileNameSanitizer.sanitize("my receipt:2021?.pdf\n"));
    // A backslash goes before each parenthesis and the dot.
    assertEquals("scan\\(1\\)\\.png", FileNameSanitizer.escapeRegex("scan(1).png"));
  }
}
