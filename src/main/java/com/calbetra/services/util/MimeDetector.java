package com.calbetra.services.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;

/**
 * MimeDetector utility, takes the content stream of the file and returns the mime-type
 * of the file.
 */
public final class MimeDetector {

  /**
   * Detects the mime-type of the provided content stream.
   * @param stream the input stream of content.
   * @param resourceName the name of the resource.
   * @return the mime-type of the content.
   * @throws MimeDetectionException
   */
  public final String detectMimeType(InputStream stream, String resourceName) throws MimeDetectionException {
    // Closing the buffer also closes the caller's stream. The buffer supplies the mark/reset
    // support that detection uses to read the header and rewind.
    try (BufferedInputStream buff = new BufferedInputStream(stream, 1024);) {

      final Detector detector = new AutoDetectParser().getDetector();
      final Metadata metadata = new Metadata();

      if (resourceName != null) {
        // The name lets detection use the file extension when the bytes alone are inconclusive.
        metadata.add("resourceName", resourceName);
      }

      final MediaType type = detector.detect(buff, metadata);
      // The base type drops parameters, so "text/plain; charset=UTF-8" becomes "text/plain".
      return (type != null) ? type.getBaseType().toString() : null;
    } catch (Exception ex) {
      throw new MimeDetectionException("Error in determining the type for the provided content.", ex);
    }
  }
}
