package de.galbevo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.junit.Test;

public class NullSupportingThreadSafeMapTest {

	@Test
	public void nullKeyAndValueSurviveSerialization() throws Exception {
		final NullSupportingThreadSafeMap<String, String> map = new NullSupportingThreadSafeMap<>(4);
		map.put(null, "a");
		map.put("b", null);

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(map);
		}
		final Map<String, String> copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = (Map<String, String>) in.readObject();
		}

		assertEquals("a", copy.get(null));
		assertTrue(copy.containsKey("b"));
		assertNull(copy.get("b"));
		assertTrue(copy.containsValue(null));
	}
}
