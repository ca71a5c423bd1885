package de.galbevo.tda;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The web monitoring's thread dump page (ThreadsServlet use=dump) parses a dump into its threads. */
public class ThreadDumpParserTest {

  @Test
  public void aDumpParsesIntoItsThreads() throws Exception {
    final String dump = "Full thread dump OpenJDK 64-Bit Server VM (17 mixed mode):\n\n"
        + "\"main\" #1 prio=5 os_prio=0 tid=0x1 nid=0x2 runnable\n"
        + "   java.lang.Thread.State: RUNNABLE\n"
        + "\tat java.lang.Thread.sleep(Native Method)\n\n"
        + "\"worker\" #2 daemon prio=5 os_prio=0 tid=0x3 nid=0x4 waiting on condition\n"
        + "   java.lang.Thread.State: WAITING (parking)\n"
        + "\tat jdk.internal.misc.Unsafe.park(Native Method)\n";
    // One "Full thread dump" header must give one dump, and its two quoted thread headers must
    // give two threads.
    final List<ThreadDump> dumps = ThreadDumpParser.parse(new ByteArrayInputStream(dump.getBytes(StandardCharsets.UTF_8)));
    assertEquals(1, dumps.size());
    assertEquals(2, dumps.get(0).getThreads().size());
  }
}
