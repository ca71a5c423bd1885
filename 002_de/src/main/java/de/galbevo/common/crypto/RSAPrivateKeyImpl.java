package de.galbevo.common.crypto;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSA private key given by exponent and modulus, as made by {@link RSA}.
 */
class RSAPrivateKeyImpl implements RSAPrivateKey {

  private static final long serialVersionUID = 1L;

  private final BigInteger _exponent;
  private final BigInteger _modulus;

  RSAPrivateKeyImpl(final BigInteger exponent, final BigInteger modulus) {
    _exponent = exponent;
    _modulus = modulus;
  }

  @Override
  public BigInteger getPrivateExponent() {
    return _exponent;
  }

  @Override
  public BigInteger getModulus() {
    return _modulus;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getFormat() {
    // Null tells callers that the key has no encoded form; key factories that need one cannot use
    // it.
    return null;
  }

  @Override
  public byte[] getEncoded() {
    return null;
  }
}
