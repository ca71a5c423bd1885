package de.galbevo.firstspirit.admin.database;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class LayersTest {

	@Test
	public void toStringReloadsWithLayerParameters() {
		final Layers layers = new Layers("DATABASES=db1\ndb1.jdbc.URL=jdbc:sqlserver://host\\\\inst\ndb1.jdbc.SCHEMA=s1\n");
		final Map<String, String> params = layers.getLayer("db1").getParameters();
		assertEquals("jdbc:sqlserver://host\\inst", params.get("jdbc.URL"));

		assertEquals(params, new Layers(layers.toString()).getLayer("db1").getParameters());
	}
}
