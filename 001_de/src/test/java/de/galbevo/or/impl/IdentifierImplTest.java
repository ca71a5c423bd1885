package de.galbevo.or.impl;

import static org.junit.Assert.assertEquals;

import de.galbevo.or.CaseMode;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.TemporalIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IdentifierImplTest {

  @Test
  public void temporalIdOutsideIntRangeIsKept() throws Exception {
    final SchemaImpl schema = new SchemaImpl(true);
    // Upper-case mode matches the upper-case keys in the value map.
    schema.setCaseMode(CaseMode.UPPER_CASE);
    schema.createEntityType("News");
    final Map<String, Object> values = new HashMap<String, Object>();
    // 5000000000 is above Integer.MAX_VALUE (2147483647). Cut to an int it would read 705032704.
    values.put("FS_ID", 5000000000L);
    values.put("FS_VALID_FROM", 1L);
    values.put("FS_VALID_TO", 2L);
    values.put("FS_RELEASE_TO", 3L);

    final TemporalIdentifier id = (TemporalIdentifier) IdentifierImpl.createIdentifier(schema, "News", new EntityDTO(values));

    assertEquals(5000000000L, id.getId());
  }
}
