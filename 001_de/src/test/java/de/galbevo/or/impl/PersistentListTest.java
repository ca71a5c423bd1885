package de.galbevo.or.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.galbevo.or.CaseMode;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class PersistentListTest {

	private final SchemaImpl _schema = new SchemaImpl(true);
	private SessionImpl _session;

	@Before
	public void setUp() throws Exception {
		_schema.setCaseMode(CaseMode.UPPER_CASE);
		_schema.createEntityType("Parent").createComposedAttribute("children", _schema.createEntityType("Child"),
				ComposedAttribute.Relation.ONE2MANY, null);
		final SessionHandler handler = (SessionHandler) Proxy.newProxyInstance(SessionHandler.class.getClassLoader(),
				new Class<?>[] {SessionHandler.class},
				(proxy, method, args) -> method.getName().equals("getSchema") ? _schema : method.getReturnType() == boolean.class ? false : null);
		_session = new SessionImpl(handler) {
			@Override
			synchronized boolean load(final EntityImpl entity) {
				return false; // every stored entity has been deleted meanwhile
			}
		};
	}

	/** A stored entity; validTo other than Long.MAX_VALUE makes it TEMPORAL_INVALID (changed). */
	private EntityImpl stored(final String type, final long validTo) {
		final Map<String, Object> values = new HashMap<>();
		values.put("FS_ID", 1L);
		values.put("FS_VALID_FROM", 1L);
		values.put("FS_VALID_TO", validTo);
		values.put("FS_RELEASE_TO", validTo);
		return new EntityImpl(IdentifierImpl.createIdentifier(_schema, type, values), _schema.getEntityType(type), 1L, _session);
	}

	@Test
	public void addOfDeletedEntityLeavesListUnchanged() throws Exception {
		final PersistentList list = new PersistentList(_session.createEntity("Parent"), "children");
		try {
			list.add(stored("Child", Long.MAX_VALUE));
			fail();
		} catch (final ConcurrentChangeException expected) {
			assertEquals(0, list.size());
		}
	}

	@Test
	public void iteratorRemoveUnderChangedOwnerLeavesListUnchanged() throws Exception {
		final PersistentList list = new PersistentList(stored("Parent", 2L), "children");
		list.fill(_session.createEntity("Child"));
		final Iterator<Entity> it = list.iterator();
		it.next();
		try {
			it.remove();
			fail();
		} catch (final ConcurrentChangeException expected) {
			assertEquals(1, list.size());
		}
	}
}
