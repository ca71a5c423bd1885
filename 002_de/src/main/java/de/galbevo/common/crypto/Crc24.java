package de.galbevo.common.crypto;

import java.util.zip.Checksum;

/**
 * Implementation of the CRC24 checksum.
 */
public class Crc24 implements Checksum {
  /*
   * The crc accumulator is initialized to 0xB704CE.
   * The accumulator is XORed with the octet.
   *
   * For every bit in the accumulator, from most significant bit to least significant bit, do:
   *   1. Shift the accumulator 1 bit to the left.
   *   2. If the bit just shifted out was a one, XOR the accumulator with the polynomial for CRC-24.
   *   3. Continue processing until all the octets of the message have been processed.
   */

  /**
   * CRC24 start value
   */
  public static final long CRC24_INIT = 0xB704CEL;

  /**
   * CRC24 polynomial, used for xor
   */
  public static final long CRC24_POLY = 0x1864CFBL;

  /**
   * current CRC24 value
   */
  private long m_crc;

  /**
   * Constructor, initialize crc value
   */
  public Crc24() {
    m_crc = CRC24_INIT;
  }

  /**
   * calculates next crc, for given byte value
   *
   * @param octet to update crc value with
   */
  @Override
  public void update(int octet) {
    m_crc ^= (long)(octet << 16);
    for (int i=0; i < 8; i++) {
        m_crc = m_crc << 1;
        // Bit 24 set after the shift means a one was shifted out; the polynomial also has bit 24
        // set, so the XOR clears it.
        if ((m_crc & 0x1000000) > 0)
          m_crc ^= CRC24_POLY;
    }
  }

  /**
   * Simple update for complete given byte array
   *
   * @param b given byte array
   */
  public void update(byte[] b) {
    update(b, 0, b.length);
  }

  /**
   * Calculates next crc, for given byte array, range
   *
   * @param b   byte array
   * @param off start offset
   * @param len length of section
   */
  @Override
  public void update(byte[] b, int off, int len) {
    for(int i = off; i < off + len; i++) {
      // A negative byte is sign-extended and sets bits above 23; left shifts never move them down,
      // and getValue and getValueBytes keep only the low 24 bits, so the checksum matches the
      // unsigned byte.
      m_crc ^= ((long)b[i] << 16);
      for (int j=0; j < 8; j++) {
          m_crc = m_crc << 1;
          if ((m_crc & 0x1000000) > 0)
            m_crc ^= CRC24_POLY;
      }
    }
  }

  /**
   * simple getter for crc value
   *
   * @return crc value
   */
  @Override
  public long getValue() {
    // Only the low 24 bits form the CRC; higher bits left in m_crc are ignored.
    return (m_crc & 0x00FFFFFF);
  }

  /**
   * Returns crc24 value in a big endian byte array
   *
   * @return crc value in byte array
   */
  public byte[] getValueBytes() {
    byte[] res = new byte[3];
    res[0] = (byte)((m_crc >>> 16) & 0xFF);
    res[1] = (byte)((m_crc >>> 8) & 0xFF);
    res[2] = (byte)(m_crc & 0xFF);
    return res;
  }

  /**
   * simple resetter for checksum
   */
  @Override
  public void reset() {
    m_crc = CRC24_INIT;
  }

  /**
   * Prints the expected and the computed checksum of a fixed sample.
   *
   * @param args ignored
   */
  public static void main(String[] args) {
    // Both checksums are printed for comparison; nothing is compared or asserted.
    String bytesSt = "yDgBO22WxBHv7O8X7O/jygAEzol56iUKiXmV+XmpCtmpqQUKiQrFqclFqUDBovzSvBSFjNSiVHsuAA==";
    String checkSt = "njUN";

    byte[] bytes = CryptoUtilities.base64Decode(bytesSt);
    byte[] check1 = CryptoUtilities.base64Decode(checkSt);

    Crc24 crc = new Crc24();
    crc.update(bytes);

    byte[] check2 = crc.getValueBytes();

    System.out.println("Crc1: " + CryptoUtilities.bytesToString(check1));
    System.out.println("Crc2: " + CryptoUtilities.bytesToString(check2));
  }
}
