package de.galbevo.common.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Crc24Test {

	@Test
	public void computesTheOpenPgpChecksum() {
		final Crc24 crc = new Crc24();
		// "123456789" is the usual check input; 0x21CF02 is its CRC-24 check value as used by
		// OpenPGP.
		crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
		assertEquals(0x21CF02L, crc.getValue());
		// reset returns to CRC24_INIT and not to zero.
		crc.reset();
		assertEquals(Crc24.CRC24_INIT, crc.getValue());
	}
}
