package de.galbevo.firstspirit.store.access.templatestore;

import static org.junit.Assert.assertEquals;

import de.galbevo.or.impl.schema.SchemaImpl;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class ReleaseDataImportHandler31Test {

  @Test
  public void removeNextReturnsRemainingRow() throws Exception {
    final SchemaImpl schema = new SchemaImpl(true);
    schema.createTable(schema.createEntityType("Foo"));
    final ReleaseDataImportHandler31 handler = new ReleaseDataImportHandler31(null, schema, null);
    // The table is named "rel Foo" in the XML, while the row is fetched below by the entity type
    // name Foo.
    final String xml = "<DATA><TABLE name=\"rel Foo\" rows=\"1\"><ROW><COLUMN name=\"fs_id\">5</COLUMN></ROW></TABLE></DATA>";
    SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);

    final Map<String, Object> row = handler.removeNext("Foo");
    // Compared through Number, so the test holds whatever numeric type the handler parses to.
    assertEquals(5, ((Number) row.get("fs_id")).intValue());
  }
}
