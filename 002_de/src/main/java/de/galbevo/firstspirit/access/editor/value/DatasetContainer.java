package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.access.editor.DatasetEditorValueImpl;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.UUID;

/**
 * A container for an {@link Entity reference to a dataset} with all
 * information that is required to define the stored {@link Dataset}
 * (except the parent).
 *
 */
public interface DatasetContainer
{

	/** Factory call to get a DatasetContainer. */
	final class Factory
	{

		/**
		 * Creates a new DatasetContainer.
		 *
		 * @param entity   The <code>Entity</code>
		 * @param template The corresponding <code>TableTemplate</code>
		 * @param language The language for which this value is stored
		 * @return A new <code>DatasetContainer</code>
		 */
		public static DatasetContainer create(final Entity entity, final TableTemplate template, final Language language)
		{
			// The dataset is built with the template project's user service, so template must be
			// non-null and attached to a project.
			return new DatasetEditorValueImpl.DatasetContainerImpl(new DatasetImpl(template.getProject().getUserService(),
					template, entity), language);
		}

		/**
		 * Creates a new DatasetContainer.
		 *
		 * @param dataset  The <code>Dataset</code>
		 * @param language The language for which this value is stored
		 * @return A new <code>DatasetContainer</code>
		 */
		public static DatasetContainer create(final Dataset dataset, final Language language)
		{
			// Wraps the given dataset directly; a null dataset gives a container whose isEmpty
			// returns true.
			return new DatasetEditorValueImpl.DatasetContainerImpl(dataset, language);
		}

	}

	/** Shortcut for getDataset() == null. */
	@ApiDoc(comment = "Shortcut for getDataset() == null.", since = "4.2")
	boolean isEmpty();

	/** The language for which this value is stored. */
	@ApiDoc(comment = "The language for which this value is stored.", since = "4.2")
	Language getLanguage();

	/** The stored dataset - may be <code>null</code>. */
	@ApiDoc(comment = "The stored dataset - may be null", since = "4.2")
	Dataset getDataset();

	/** The uid of the template. */
	@ApiDoc(comment = "The uid of the template.", since = "4.2")
	String getTemplateUid();

	/** The key value of the entity. */
	@ApiDoc(comment = "The key value of the entity.", since = "4.2")
	KeyValue getKey();

	/** The GID of this dataset. */
	@ApiDoc(comment = "The gid of the entity", since = "5.0.307")
	UUID getGid();

}
