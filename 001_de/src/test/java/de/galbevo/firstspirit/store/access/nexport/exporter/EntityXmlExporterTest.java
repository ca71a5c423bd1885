package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.or.Session;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Table;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertTrue;

public class EntityXmlExporterTest {

	private static <T> T proxy(final Class<T> type, final InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(EntityXmlExporterTest.class.getClassLoader(), new Class<?>[]{type}, handler));
	}

	@Test
	public void unsetSingleReferenceIsWrittenAsEmptyAttr() throws Exception {
		final EntityType real = new SchemaImpl(false).createEntityType("news", false);
		real.createComposedAttribute("author", real, ComposedAttribute.Relation.ONE2ONE, null);
		final Table table = proxy(Table.class, (p, m, a) -> m.getName().equals("getColumns") ? new ArrayList<>() : null);
		final EntityType type = proxy(EntityType.class, (p, m, a) -> m.getName().equals("getTable") ? table : m.invoke(real, a));
		final UUID gid = UUID.randomUUID();
		// an entity whose only value, the reference, is unset
		final Entity entity = proxy(Entity.class, (p, m, a) -> m.getName().equals("getGid") ? gid : null);
		final Session session = proxy(Session.class, (p, m, a) -> m.getName().equals("find") ? entity : null);

		final EntityXmlExporter exporter = new EntityXmlExporter(session, type,
				Collections.singletonList(new EntityIdentifier("news", gid)), null, "UTF-8", false, false);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = exporter.getReferencesStream()) {
			in.transferTo(out);
		}

		final String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("size=\"1\"><ATTR name=\"author\" targetType=\"news\" size=\"0\"/></SOURCE>"));
	}
}
