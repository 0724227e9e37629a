/*
 * Checks MimeDetector's content sniffing and the MimeType lookups. One test feeds PDF header bytes
 * under a misleading .bin name and expects the PDF type. The other covers a lookup with no match
 * and a stream whose reads fail.
 */
package com.calbetra.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MimeDetectorTest {

  private final MimeDetector detector = new MimeDetector();

  @Test
  void detectsTypeFromContent() throws Exception {
    // ISO-8859-1 maps each char to a single byte, so the header bytes come out exactly as written.
    final byte[] pdf = "%PDF-1.4\n%\u00e2\u00e3\n1 0 obj\n".getBytes(StandardCharsets.ISO_8859_1);
    // The .bin name does not point to PDF, so the result must come from the content.
    final String type = detector.detectMimeType(new ByteArrayInputStream(pdf), "upload.bin");

    assertEquals(MimeType.PDF, MimeType.findByType(type));
    assertEquals(MimeType.JPG, MimeType.findBySubtype("jpg"));
  }

  @Test
  void unknownTypeAndUnreadableContent() {
    // A type with no MimeType constant yields null, not an exception.
    assertNull(MimeType.findByType("text/plain"));
    final InputStream broken = new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("disk gone");
      }
    };
    // The stream's IOException is expected to come out as MimeDetectionException, here with a null
    // file name.
    assertThrows(MimeDetectionException.class, () -> detector.detectMimeType(broken, null));
  }
}
