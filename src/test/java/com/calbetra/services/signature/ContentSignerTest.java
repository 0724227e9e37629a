/*
 * Signs a small JSON byte array with ContentSigner. It then checks that the signature verifies
 * against that content and fails for different content.
 */
package com.calbetra.services.signature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ContentSignerTest {

  @Test
  void signatureVerifiesOnlyTheSignedContent() throws Exception {
    final ContentSigner signer = new ContentSigner();
    final byte[] content = "{\"name\":\"product\"}".getBytes(StandardCharsets.UTF_8);
    final byte[] signature = signer.signContent(content);

    assertTrue(signer.verifyContentSignature(content, signature));
    // Only the name value differs, yet verification must return false rather than throw.
    assertFalse(signer.verifyContentSignature("{\"name\":\"tampered\"}".getBytes(StandardCharsets.UTF_8), signature));
  }
}
