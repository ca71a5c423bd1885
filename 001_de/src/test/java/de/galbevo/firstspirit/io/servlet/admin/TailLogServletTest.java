package de.galbevo.firstspirit.io.servlet.admin;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.logging.LogInfo;

import java.util.Arrays;

import org.junit.Test;

/** The live log view shows each message the listener returns, short ones included. */
public class TailLogServletTest {

  @Test
  public void aMessageShorterThanTheHeaderGetsItsRow() {
    final TailLogServlet.LogRequest request = new TailLogServlet.LogRequest();
    final StringBuilder buffer = new StringBuilder();

    request.fillLogListenerOutputLists(Arrays.asList(new LogInfo("ERROR 17.12.2026 03:48:09,753 disk full"),
        new LogInfo("ERROR disk full")), 10, buffer);

    assertEquals(Arrays.asList("disk full", "ERROR disk full"), request.logMessageFull);
    assertEquals(2, request.logLevelHtmlCode.size());
    assertEquals("ERROR 17.12.2026 03:48:09,753 disk full\nERROR disk full\n", buffer.toString());
  }
}
