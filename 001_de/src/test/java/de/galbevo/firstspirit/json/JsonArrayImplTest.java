package de.galbevo.firstspirit.json;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.json.values.JsonStringValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JsonArrayImplTest {

  @Test
  public void equalArraysAreOneSetEntry() {
    final Set<JsonArray> set = new HashSet<>();
    set.add(new JsonArrayImpl(Arrays.asList(JsonStringValue.of("a"), JsonPair.of("k", JsonStringValue.of("b")))));
    set.add(new JsonArrayImpl(Arrays.asList(JsonStringValue.of("a"), JsonPair.of("k", JsonStringValue.of("b")))));
    assertEquals(1, set.size());
  }
}
