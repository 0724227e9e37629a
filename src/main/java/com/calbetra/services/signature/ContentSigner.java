package com.calbetra.services.signature;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Used to sign/verify content.
 */
public final class ContentSigner {
  // key and signature algorithms
  private final String keyAlgorithm = "RSA";
  /**
   * Gives "SHA256WithRSA", a standard JCA signature algorithm name.
   */
  private final String signatureAlgorithm = "SHA256" + "With" + keyAlgorithm;

  // file suffix for signature files
  private final String signatureFileSuffix = ".sign";

  private KeyFactory keyFactory;
  /**
   * One Signature instance is shared by every call. Each sign or verify re-initializes it, so
   * calls on one signer must not interleave.
   */
  private Signature signature;

  /** Constructor */
  public ContentSigner() {
    // Algorithms are resolved once. If one is unavailable, construction throws SigningException.
    initialize();
  }

  /**
   * Obtain the private key used in signing of the content.
   * @return the private key used to sign content.
   * @throws SigningException
   */
  public final PrivateKey getPrivateKey() throws SigningException {
    PKCS8EncodedKeySpec keySpec = null;
    try {
      // The key is read from the classpath on every call and must be PKCS#8 DER bytes. A missing
      // resource fails here and is wrapped in SigningException.
      keySpec =
          new PKCS8EncodedKeySpec(IOUtils.toByteArray(getClass().getResourceAsStream("/signature/sign.pk")));

      return getKeyFactory().generatePrivate(keySpec);

    } catch (Exception ex) {
      throw new SigningException(String.format("%s#getPrivateKey: failed to obtain private key", this.getClass().getSimpleName()), ex);
    }
  }

  /**
   * Obtain public key used to verify the signature.
   * @return the public key used for verification.
   * @throws SigningException
   */
  public PublicKey getPublicKey() throws SigningException {
    X509EncodedKeySpec pubKeySpec = null;
    try {
      // Must be X.509 SubjectPublicKeyInfo DER bytes. A missing resource is wrapped in
      // SigningException.
      pubKeySpec =
          new X509EncodedKeySpec(IOUtils.toByteArray(getClass().getResourceAsStream("/signature/sign.pubk")));

      return getKeyFactory().generatePublic(pubKeySpec);

    } catch (Exception ex) {
      throw new SigningException(String.format("%s#getPublicKey: failed to obtain public key", this.getClass().getSimpleName()), ex);
    }
  }

  /**
   * Signs the provided content.
   * @param content bytes that correspond to the content.
   * @return bytes that correspond to signature.
   * @throws SigningException
   */
  public final byte[] signContent(final byte[] content) throws SigningException {
    // Only null is rejected, with IllegalArgumentException. An empty array is signed.
    if (content == null) {
      throw new IllegalArgumentException(String.format("%s#signContent: no content to sign", this.getClass().getSimpleName()));
    }

    try {
      getSignature().initSign(getPrivateKey());
      getSignature().update(content);

      // Returns Base64 bytes, not the raw signature, and verifyContentSignature expects that form.
      return Base64.getEncoder().encode(getSignature().sign());

    } catch (Exception ex) {
      throw new SigningException(String.format("%s#signContent: failed to sign content", this.getClass().getSimpleName()), ex);
    }
  }

  /**
   * Verify that the provided signature was created using the provided content.
   * @param content bytes that represent the content
   * @param signature bytes that represent the content signature.
   * @return true/false
   * @throws SigningException
   */
  public final boolean verifyContentSignature(byte[] content, byte[] signature) throws SigningException {
    try {
      getSignature().initVerify(getPublicKey());
      getSignature().update(content);

      // A mismatch returns false. Invalid Base64 throws, and that surfaces as SigningException,
      // not false.
      return getSignature().verify(Base64.getDecoder().decode(signature));

    } catch (Exception ex) {
      throw new SigningException(String.format("%s#verifyContentSignature: failed to verify content signature", this.getClass().getSimpleName()), ex);
    }
  }

  /**
   * Obtain the suffix used to save signature to the file.
   * @return A string representing the signature file suffix.
   */
  public final String getSignatureFileSuffix() {
    return this.signatureFileSuffix;
  }

  private final KeyFactory getKeyFactory() {
    return this.keyFactory;
  }

  private final Signature getSignature() {
    return this.signature;
  }

  private final void initialize() throws SigningException {
    try {
      this.keyFactory = KeyFactory.getInstance(this.keyAlgorithm);
      this.signature = Signature.getInstance(this.signatureAlgorithm);

    } catch (Exception ex) {
      throw new SigningException(String.format("%s#init: failed to initialize key factory / signature service", this.getClass().getSimpleName()));
    }
  }
}
