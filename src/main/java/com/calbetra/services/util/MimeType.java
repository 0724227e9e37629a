package com.calbetra.services.util;

public enum MimeType {

  JPG("image", "jpg"),
  JPEG("image", "jpeg"),
  PNG("image", "png"),
  PDF("application", "pdf"),
  XML("application", "xml"),
  ZIP("application", "zip"),
  TIFF("image", "tiff"),
  BIN("application", "octet-stream");

  private String type;
  private String subtype;

  private MimeType(String type, String subtype) {
    this.type = type;
    this.subtype = subtype;
  }

  /**
   * Finds a MimeType by its subtype.
   * @param subtype the mime-type subtype value.
   * @return the mime-type.
   */
  public static MimeType findBySubtype(String subtype) {
    for (MimeType mimeType : MimeType.values()) {
      // Case-sensitive, so "JPG" matches nothing. A null subtype never matches.
      if (mimeType.getSubtype().equals(subtype)) {
        return mimeType;
      }
    }

    // Returned when no constant matches the subtype.
    return null;
  }

  /**
   * Finds a MimeType by its full mime-type.
   * @param type the full mime-type value (type/subtype).
   * @return the mime-type.
   */
  public static MimeType findByType(String type) {
    for (MimeType mimeType : MimeType.values()) {
      // Compared against "type/subtype", e.g. "application/pdf" for PDF. Parameters must already
      // be stripped, as MimeDetector does.
      if (mimeType.getMimeType().equals(type)) {
        return mimeType;
      }
    }

    // Returned for any type without a constant, e.g. "text/plain".
    return null;
  }

  public String getType()  {
    return this.type;
  }

  public String getSubtype() {
    return this.subtype;
  }

  public String getMimeType() {
    return String.format("%s/%s", getType(), getSubtype());
  }
}
