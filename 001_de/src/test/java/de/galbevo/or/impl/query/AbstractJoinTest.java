package de.galbevo.or.impl.query;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AbstractJoinTest {

  @Test
  public void mixKeepsEveryJoinOfTheChain() {
    final InnerJoin ab = new InnerJoin("A", "B");
    final InnerJoin bc = new InnerJoin("B", "C");
    ab.setChild(bc);
    bc.setChild(new InnerJoin("C", "D"));

    AbstractJoin join = ab.mix();

    final StringBuilder chain = new StringBuilder();
    for (; join != null; join = join.getChild()) {
      chain.append(join.getLeftTableName()).append(join.getRightTableName()).append(' ');
    }
    // mix() reverses the chain and swaps each join's tables: A-B, B-C, C-D come back as D-C, C-B,
    // B-A.
    assertEquals("DC CB BA ", chain.toString());
  }
}
