package de.galbevo.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class DiffieHellmanTest {

  @Test
  public void defaultExchangeAgreesInPrimeOrderSubgroupOfSafePrime() {
    final DiffieHellman server = new DiffieHellman();
    final DiffieHellman client = new DiffieHellman(server.getPrime(), server.getBase());
    final BigInteger q = server.getPrime().shiftRight(1);
    final BigInteger secret = client.getSecretKey(server.getPublicKey());
    assertEquals(secret, server.getSecretKey(client.getPublicKey()));
    assertTrue(q.isProbablePrime(40));
    assertEquals(BigInteger.ONE, secret.modPow(q, server.getPrime()));
  }
}
