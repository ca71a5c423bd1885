package de.galbevo.firstspirit.server.licensemanagement;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HostInfoTest {

  @Test
  public void printsNamesAndAddresses() {
    final PrintStream out = System.out;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush is on so all printed text is in the buffer when main returns.
    System.setOut(new PrintStream(buffer, true));
    try {
      HostInfo.main(new String[0]);
    } finally {
      // Restored in finally, so later tests print to the real console even if main throws.
      System.setOut(out);
    }
    final String printed = buffer.toString();
    assertTrue(printed, printed.contains("Host name:  [") && printed.contains("IP address: ["));
  }
}
