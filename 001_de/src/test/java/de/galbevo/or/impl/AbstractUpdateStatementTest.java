package de.galbevo.or.impl;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Key criteria of an update or delete where one key is null. */
public class AbstractUpdateStatementTest {

  private final DeleteStatement _statement = new DeleteStatement();

  public AbstractUpdateStatementTest() {
    _statement.addKey(new ColumnData("A", Types.INTEGER, null));
    _statement.addKey(new ColumnData("B", Types.INTEGER, 2));
  }

  @Test
  public void nullKeyIsSeparatedFromTheNextKey() {
    // The null key becomes IS NULL with no placeholder and is joined to the next key by AND. The
    // output ends with a space.
    assertEquals("A IS NULL AND B=? ", _statement.createCriterionFromKeys());
  }

  @Test
  public void nullKeyTakesNoParameter() throws Exception {
    final List<String> bound = new ArrayList<>();
    // The proxy records every call made on the statement.
    final PreparedStatement stm = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
          bound.add(method.getName() + ' ' + Arrays.toString(args));
          return null;
        });
    // The next free index is 2, because only B takes index 1.
    assertEquals(2, _statement.fillParameterFromKeys(stm, 1));
    // Exactly one bind: index 1 with value 2. The null key binds nothing.
    assertEquals(Arrays.asList("setObject [1, 2]"), bound);
  }
}
