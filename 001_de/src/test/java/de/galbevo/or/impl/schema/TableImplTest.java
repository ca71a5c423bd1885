package de.galbevo.or.impl.schema;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TableImplTest {

  @Test
  public void extNameFollowsARenamedTable() {
    final TableImpl table = new TableImpl("product");
    table.setAlias("p");
    assertEquals("product p", table.getExtName());
    // The extended name is "name alias" and must pick up a rename made after the alias was set.
    table.setName("PRODUCT");
    assertEquals("PRODUCT p", table.getExtName());
  }
}
