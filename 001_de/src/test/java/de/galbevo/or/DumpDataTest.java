package de.galbevo.or;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DumpDataTest {

  @Test
  public void valueAddedAfterClearDataIsKept() {
    final DumpData data = new DumpData("T");
    data.add("a", 1);
    data.clearData();
    data.add("a", 2);
    // After clearData the next add must start a new row, so the count is 1 and not 0.
    assertEquals(1, data.rowCount());
  }
}
