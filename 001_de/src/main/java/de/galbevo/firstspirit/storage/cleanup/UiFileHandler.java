package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Handler for deleting old UI-file versions.
 */
class UiFileHandler implements RevisionFileHandler
{

	@Override
	public boolean accept(final FileHandle file)
	{
		return Types.isUi(file.getType());
	}

	@Override
	public Collection<FileHandle> getDeleteFiles(final CleanUpContext context, final FileHandle file) throws IOException
	{
		final long projectId = context.getCleanUpParameters().getProjectId();
		final ServerRepositoryManager repositoryManager = context.getManagerProvider().getManager(ServerRepositoryManager.class);

		// check if element is already deleted
		final String content = repositoryManager.getContentString(projectId, file.getRevisionId(), file.getType(), file.getId());
		boolean delete = false;
		// Without content the element state is unknown, so nothing is deleted.
		if (content != null)
		{
			// empty or delete marker
			if (content.isEmpty() || content.endsWith("\n-"))
			{
				delete = true;
			}
			// test if store element exists
			else if (isPossiblyUnusedIdentifier(content))
			{
				final Store.Type storeType = Types.getStoreType(file.getType());
				final long elementId = getElementId(content);

				// Content that ends in the "-1" marker but has no usable store type or element id
				// is deleted without a store lookup.
				if (storeType != null && elementId != -1)
				{
					// check existence
					try
					{
						// The element is looked up as of the UI file's own revision, not the
						// latest state.
						final DummyRevision revision = new DummyRevision(file.getRevisionId(), "UiFileHandler", "UI file '" + file.getType().toDebugString() + "' revision " + file.getRevisionId() + " cleanup");

						final StoreManager storeManager = context.getManagerProvider().getManager(StoreManager.class);
						// we can check the referenced element on the revision
						if (storeManager.getElement(revision, projectId, storeType.getName(), elementId, true) == null)
						{
							delete = true;
						}
					}
					catch (final ElementNotFoundException e)
					{
						delete = true;
					}
				}
				else
				{
					delete = true;
				}
			}
		}

		if (delete)
		{
			final UiFileListener listener = new UiFileListener(repositoryManager, projectId);
			// Collects every file of this id and type that the repository iteration yields from
			// this revision, so all of them are deleted together.
			repositoryManager.iterateFiles(projectId, file.getId(), file.getType(), file.getRevisionId(), false, false, listener);
			return listener.getDeleteFiles();
		}
		return null;
	}

	/**
	 * Checks if the UI file content ends with the "-1" marker.
	 */
	private boolean isPossiblyUnusedIdentifier(final String content)
	{
		return content.endsWith("\n-1");
	}

	/**
	 * Gets the first entry of the UI file which should represent the id of the corresponding store element.
	 * 
	 * @param uiFileContent the content of an UI file.
	 * @return the element id of possible corresponding store element. 
	 */
	private static long getElementId(final String uiFileContent)
	{
		// Content without a newline yields -1, which the caller treats as no element id.
		final int i = uiFileContent.indexOf('\n');
		if (i != -1)
		{
			try
			{
				return Long.parseLong(uiFileContent.substring(0, i));
			}
			catch (final NumberFormatException e)
			{
				// not a number
				return -1;
			}
		}
		// no value
		return -1;
	}

	private static final class UiFileListener implements FileListener
	{
		private final ServerRepositoryManager _repositoryManager;
		private final long _projectId;

		private final Set<FileHandle> _deleteFiles;

		private UiFileListener(final ServerRepositoryManager repositoryManager, final long projectId)
		{
			_repositoryManager = repositoryManager;
			_projectId = projectId;

			_deleteFiles = new HashSet<>();
		}

		public Set<FileHandle> getDeleteFiles()
		{
			return _deleteFiles;
		}

		@Override
		public boolean nextFile(final File file) throws IOException
		{
			_deleteFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));

			return true;
		}

	}

}
