package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import org.junit.Test;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertTrue;

public class SchemaExportHelperTest {

	@Test
	public void unsetSingleReferenceIsWrittenAsEmptyAttr() throws Exception {
		final EntityType type = new de.galbevo.or.impl.schema.SchemaImpl(false).createEntityType("news", false);
		type.createComposedAttribute("author", type, ComposedAttribute.Relation.ONE2ONE, null);
		final UUID gid = UUID.randomUUID();
		// an entity whose only value, the reference, is unset
		final Entity entity = (Entity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Entity.class},
				(proxy, method, args) -> method.getName().equals("getGid") ? gid : null);
		final Map<EntityType, List<Entity>> entities = Collections.singletonMap(type, Collections.singletonList(entity));

		final StringWriter out = new StringWriter();
		new SchemaExportHelper(null, entities).exportReferences(out);

		assertTrue(out.toString(), out.toString().contains(
				"size=\"1\"><ATTR name=\"author\" targetType=\"news\" size=\"0\"/></SOURCE>"));
	}
}
