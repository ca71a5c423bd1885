package de.galbevo.firstspirit.server.statistic;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The memory statistic gives the used memory that the statistic lines hold. */
public class ServerStatisticLoggerImplTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void memoryStatisticIsTheUsedMemoryOfEachLine() throws Exception {
    final File file = new File(folder.getRoot(), "server_stats.bin");
    // date; hex millis; used; total; max
    Files.write(file.toPath(), ("\n01.01.2020 10:00:00,000;" + Long.toHexString(60000) + ";300;1000;2000"
        + "\n01.01.2020 10:01:00,000;" + Long.toHexString(120000) + ";400;1000;2000").getBytes(StandardCharsets.US_ASCII));
    final ServerStatisticLoggerImpl logger = new ServerStatisticLoggerImpl();
    logger.setLogFileName(file.getPath());

    assertArrayEquals(new long[] {300, 400}, logger.getMemoryStatistic(0, 180000));
  }
}
