package de.galbevo.firstspirit.generate.inline;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.or.Session;
import de.galbevo.or.schema.EntityType;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Database utilities.
 *
 */
public class DbInlineUtil implements Executable {

	/**
	 * key for delegate url creator.
	 */
	public static final String DELEGATE_URLCREATOR = "#DbInlineUtil.delegateUrlCreator";

	/**
	 * key for remote media set.
	 * 
	 * the elements of the remote media set are of type #RemoteMediaKey.
	 */
	public static final String REMOTE_MEDIA_SET = "#DbInlineUtil.remoteMediaSet";



	/*
	 * interface Executable
	 */



	public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
		return execute(context);
	}

	@Override
	public Object execute(final Map<String, Object> context) throws ExecutionException {
		// The script context must provide 'context', 'schema' and 'table' with these types. A
		// missing value or a value of the wrong type fails with the message given here.
		final ScheduleContext sc = Objects.requireNonNull(get(context, "context", ScheduleContext.class), "variable 'context' not set");
		final String schemaUid = Objects.requireNonNull(get(context, "schema", String.class), "variable 'schema' not set");
		final String entityTypeName = Objects.requireNonNull(get(context, "table", String.class), "variable 'table' not set");
		config(sc, schemaUid, entityTypeName);
		return null;
	}

	/**
	 * Returns a value from the given context by given name.
	 * 
	 * @param context the context
	 * @param key the key
	 * @param type the expected type of the value
	 * @return the value or <code>null</code>
	 */
	public static <T> T get(final Map<?, ?> context, final Object key, final Class<T> type) {
		// Returns null both when the key is absent and when the value is not an instance of the
		// type, so callers cannot tell these cases apart.
		final Object value = context.get(key);
		if (value != null)
			if (type.isAssignableFrom(value.getClass()))
				return type.cast(value);
		return null;
	}

	/**
	 * Configures the schedule context to support inline db handling.
	 * 
	 * @param sc the schedule context
	 * @param schemaUid schema uid
	 * @param entityTypeName entity type name
	 */
	public static void config(final ScheduleContext sc, final String schemaUid, final String entityTypeName) {
		final UserService us = sc.getUserService();
		final Schema schema = (Schema) ((TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false))
			.getStoreElement(schemaUid, Schema.UID_TYPE);
		if (schema == null)
			throw new IllegalArgumentException("invalid schema name '" + schemaUid + '\'');
		final Session session = schema.getSession();
		final EntityType entityType = schema.getOrSchema().getEntityType(entityTypeName);
		if (entityType == null)
			throw new IllegalArgumentException("invalid entity type name '" + entityTypeName + '\'');
		// The current url creator has to be saved before the generate task's creator class is
		// replaced below, because DbUrlCreator delegates to this saved instance.
		sc.setProperty(DELEGATE_URLCREATOR, DbInlineUtil.getUrlCreator(sc));
		// Setting the file handle factory diverts prefixed paths from generation into the database
		// table.
		sc.setProperty("#fileSystem", new DbFileHandleFactory(session, entityType, sc.getPath()));
		// The set is concurrent because media can be reported while generation is running.
		sc.setProperty(REMOTE_MEDIA_SET, new ConcurrentHashSet<DbUrlCreator.RemoteMediaKey>());
		final GenerateTask task = getGenerateTask(sc);
		task.setUrlCreatorClassName(DbUrlCreator.class.getName());
	}

	/**
	 * Returns the set of referenced media keys.
	 * 
	 * @param sc the schedule context
	 * @return the media key set
	 */
	public static Set<DbUrlCreator.RemoteMediaKey> getRemoteMedia(final ScheduleContext sc) {
		return (Set<DbUrlCreator.RemoteMediaKey>) sc.getProperty(REMOTE_MEDIA_SET);
	}

	private static UrlCreator getUrlCreator(final ScheduleContext sc) {
		final UrlCreator urlCreator = (UrlCreator) sc.getProperty("#urlCreator");
		if (urlCreator != null)
			return urlCreator;
		final GenerateTask task = getGenerateTask(sc);
		try {
			// When no creator instance is set, one is made from the generate task's class name
			// through the connection's class loader. Any reflection failure becomes an
			// IllegalStateException.
			return (UrlCreator) sc.getConnection().getClassLoader().loadClass(task.getUrlCreatorClassName()).newInstance();
		} catch (final InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes the first generate task after the current one in the schedule; earlier tasks are never
	 * considered. It fails if there is none.
	 */
	private static GenerateTask getGenerateTask(final ScheduleContext sc) {
		final int index = sc.getTaskIndex();
		final List<? extends ScheduleTask> tasks = sc.getTasks();
		for (final ScheduleTask task : tasks.subList(index + 1, tasks.size()))
			if (task instanceof GenerateTask) {
				return (GenerateTask) task;
			}
		throw new IllegalStateException("generate task not found");
	}

}
