package de.galbevo.common.json;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A malformed number reported to a signaler that does not throw lets validation go on after it. */
public class JsonValidatingWriterTest {

  @Test(timeout = 10000)
  public void malformedNumberBeforeACommaIsReportedOnce() throws Exception {
    final List<String> errors = new ArrayList<>();
    final JsonValidatingWriter writer = JsonValidatingWriter.expectJsonRootObject(new StringWriter(), () -> false);
    writer.setErrorSignaler(errors::add);
    writer.write("[01,2]");
    writer.close();
    assertEquals("[INVALID JSON: invalid number format '01']", errors.toString());
  }
}
