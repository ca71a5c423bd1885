/*
 * Static helpers that open revision comparison views for store elements. showFormsDialog builds a
 * ComparisonWindow in COMPARE mode, sorts the two revisions into reference and original, and shows
 * the window on the event dispatch thread. It turns element-not-found failures into localized
 * error dialogs, and uses elementArchived to tell an archived element from a missing one.
 * showFilesDialog asks the RepositoryManager, for each storage type that getTypes finds, for the
 * file nearest the latest revision. Each type that has a file adds one tab of revisions to a
 * RevisionDiffDialog. elementArchived reads the archive entries of the missing element from the
 * ArchiveManager.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonWindow;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.RevisionDiffDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Class for easy access to the dialogs for display of changes between revisions.
 * This class is for internal use only!
 *
 */
public class VisualComparisonHelper {

	/**
	 * The class object itself serves as the logging category passed to Logging.
	 */
	private static final Class<VisualComparisonHelper> LOGGER = VisualComparisonHelper.class;

	public static void showFormsDialog(final GuiHost host,
	                                   final SpecialistsBroker broker,
	                                   final Component owner,
	                                   final DataProvider element,
	                                   final Revision leftRevision,
	                                   final Revision rightRevision,
	                                   final boolean editable,
	                                   final boolean matchOwnerWindowDimensions) {
		// Uses the visible-revisions filter that AccessImplUtil derives from the element.
		showFormsDialog(host, broker, owner, element, leftRevision, rightRevision, editable, matchOwnerWindowDimensions, AccessImplUtil.getVisibleRevisionsFilter(element));
	}

	public static void showFormsDialog(final GuiHost host,
	                                   final SpecialistsBroker broker,
	                                   final Component owner,
	                                   final DataProvider element,
	                                   final Revision leftRevision,
	                                   final Revision rightRevision,
	                                   final boolean editable,
	                                   final boolean matchOwnerWindowDimensions,
	                                   final Filter<Revision> revisionFilter
	) {
		// Folders are not compared, so the method returns without opening any window.
		if (element.isFolder()) {
			return;
		}

		final GuiStoreElement guiStoreElement = host.getGuiStoreElement(element);
		// The reference is leftRevision only when leftRevision.compareTo returns -1, and
		// rightRevision otherwise. For example, left 9 and right 5 gives reference 5 and original
		// 9. If the two revisions are equal, both roles get rightRevision.
		final Revision referenceRevision = leftRevision.compareTo(rightRevision) == -1 ? leftRevision : rightRevision;
		final Revision originalRevision = referenceRevision.equals(leftRevision) ? rightRevision : leftRevision;

		final ComparisonWindow comparisonWindow = new ComparisonWindow.Builder()
				.owner(GuiUtil.getWindow(owner))
				.broker(broker)
				.mode(ComparisonMode.COMPARE)
				.filter(revisionFilter)
				.build();
		// A null display language is passed when the host does not use the GUI language.
		comparisonWindow.setDisplayLanguage(host.useGUILanguage() ? host.getGuiLanguage() : null);
		comparisonWindow.setTitle(host.getResourceBundle().getString("fs-resource.fs.client.ComparisonWindow_ComparisonMsg"));

		try {
			// The view and both navigator aspects are set before the window is shown, so it opens
			// already on the requested revisions.
			comparisonWindow.setComparisonView(guiStoreElement);
			comparisonWindow.getNavigator().set(Aspect.REFERENCE, referenceRevision);
			comparisonWindow.getNavigator().set(Aspect.ORIGINAL, originalRevision);

			// Off the event dispatch thread, invokeAndWait blocks until the window has been shown.
			// If setVisible fails, a RuntimeException or Error is unwrapped and rethrown so the
			// outer handler can see it, and any other cause is only logged.
			if (SwingUtilities.isEventDispatchThread()) {
				comparisonWindow.setVisible(true);
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							comparisonWindow.setVisible(true);
						}
					});
				} catch (final InterruptedException e) { /* expected */ } catch (final InvocationTargetException e) {
					if (e.getTargetException() instanceof RuntimeException) {
						throw RuntimeException.class.cast(e.getTargetException());
					}
					if (e.getTargetException() instanceof Error) {
						throw Error.class.cast(e.getTargetException());
					}
					Logging.logError("RestoreRevisionDialog.doCompare() - " + e.getTargetException(), e.getTargetException(), LOGGER);
				}
			}
		} catch (final RuntimeException e) {
			// The message is chosen by the cause. ElementNotFoundException gives the archived or
			// not-found text, as decided by elementArchived, and an IllegalStateException gives
			// the not-found text. Any other RuntimeException leaves message null and is rethrown
			// unchanged.
			String message = null;
			if (e.getCause() != null && e.getCause() instanceof ElementNotFoundException) {
				if (elementArchived(host, leftRevision, rightRevision, e)) {
					message = host.getResourceBundle().getString("fs-resource.fs.client.gui.tree.store_DiffElementArchived");
				} else {
					message = host.getResourceBundle().getString("fs-resource.fs.client.gui.tree.store_DiffElementNotFound");
				}
			} else if (e instanceof IllegalStateException) {
				message = host.getResourceBundle().getString("fs-resource.fs.client.gui.tree.store_DiffElementNotFound");
			}
			if (message == null) {
				throw e;
			}

			CMSDialog.showErrorDialog(owner, message, e);
		}
	}

	/**
	 * This method is for internal use only!
	 *
	 * @param host          The gui host
	 * @param broker        The specialists broker
	 * @param parentFrame   The parent window
	 * @param element       The element to show the changes for
	 * @param leftRevision  The revision to compare the given element with
	 * @param rightRevision if leftRevision is <code>null</code> then this revision is used. Otherwise this is the 'newer' revision
	 */
	public static void showFilesDialog(final GuiHost host, final SpecialistsBroker broker, final Component parentFrame, final IDProvider element, final Revision leftRevision, final Revision rightRevision) {
		try {
			final ServerConnection connection = (ServerConnection) host.getConnection();
			final RepositoryManager repositoryManager = connection.getManager(RepositoryManager.class);

			final Window owner = GuiUtil.getWindow(parentFrame);
			final RevisionDiffDialog revisionDiffDialog = new RevisionDiffDialog(owner, broker, element, repositoryManager);

			final GuiStoreElement guiStoreElement = host.getGuiStoreElement(element);
			final Project project = element.getProject();
			// The latest revision of the project is the point used to find the nearest file for
			// each storage type.
			final Revision latestRevision = repositoryManager.getLatestRevision(project.getId());
			final OrderedMap<String, Type> types = getTypes(guiStoreElement);
			for (final Map.Entry<String, Type> entry : types.entrySet()) {
				final Type type = entry.getValue();
				final File file = repositoryManager.getNearestFile(project.getId(), latestRevision.getId(), type, element.getLongID());
				// A type with no file at that point adds no tab.
				if (file == null) {
					continue;
				}
				final List<Revision> revisions = new ArrayList<Revision>(repositoryManager.getRevisions(project.getId(), file, 0L, 0, null));
				// When leftRevision is null, rightRevision is passed for both sides of the tab.
				revisionDiffDialog.addTab(entry.getKey(), revisions, type, (leftRevision == null) ? rightRevision : leftRevision, rightRevision, false);
			}
			// Called only after every type has added its tab.
			revisionDiffDialog.getResult();
		} catch (final IOException e) {
			// An IOException from the repository queries is logged, then reported to the user with
			// its message.
			Logging.logError(e.toString(), e, LOGGER);
			CMSDialog.showErrorDialog(parentFrame, "Error getting revisions : " + e.getMessage());
		}
	}

	/**
	 * Builds a map from tab name to storage Type. Any GuiStoreElement that is not an
	 * AbstractRevertable gives an empty map, which means showFilesDialog adds no tabs. The type
	 * map of a revertable is inverted so that its names become the keys. A Body also adds the
	 * types of its first Section, and a later put under the same name replaces the earlier type.
	 */
	private static OrderedMap<String, Type> getTypes(final GuiStoreElement guiStoreElement) {
		final OrderedMap<String, Type> types = new OrderDecoratingMap<String, Type>();
		if (guiStoreElement instanceof AbstractRevertable) {
			final AbstractRevertable revertable = (AbstractRevertable) guiStoreElement;

			for (final Map.Entry<Type, String> entry : revertable.getTypeMap().entrySet()) {
				types.put(entry.getValue(), entry.getKey());
			}
			final IDProvider element = guiStoreElement.getStoreElement();

			if (element instanceof Body) {
				final Section<?> first = ((Body) element).getChildren(Section.class).getFirst();
				if (first != null) {
					for (final Map.Entry<Type, String> entry :
							((AbstractRevertable) guiStoreElement.getGuiStoreElement(first)).getTypeMap().entrySet()) {
						types.put(entry.getValue(), entry.getKey());
					}
				}
			}

			// Load templateset types
			if (revertable.getSourceType() != null && element != null) {
				final Project project = element.getProject();
				for (final TemplateSet templateSet : project.getTemplateSets()) {
					types.put(templateSet.getUid(), Type.createType(revertable.getSourceType(), templateSet.getId()));
				}
			}
		}
		return types;
	}

	/**
	 * Returns true as soon as any archived entry holds a revision id lower than either compared
	 * revision's id. For example, with left id 10, right id 20 and an entry holding 15, the check
	 * 15 < 20 makes it true. The result is false when the cause is not ElementNotFoundException,
	 * when no entry matches, or when reading the stream fails, in which case the failure is
	 * logged.
	 */
	public static boolean elementArchived(final GuiHost host, final Revision leftRevision, final Revision rightRevision, final RuntimeException e) {
		boolean inArchive = false;
		if (e.getCause() instanceof ElementNotFoundException) {
			final ElementNotFoundException enfe = (ElementNotFoundException) e.getCause();
			try {
				final InputStream inputStream = getArchiveManager(host).getElementEntriesById(enfe.getProjectId(), enfe.getElementId());
				final ObjectInputStream objInputStream = new ObjectInputStream(inputStream);
				// The leading long has to be read before readObject, so that the stream is
				// positioned at the first entry.
				objInputStream.readLong(); // ignore the entry id
				ElementEntryDTO entry;
				// Reading stops when the stream yields a null entry.
				while ((entry = (ElementEntryDTO) objInputStream.readObject()) != null) {
					for (final long infoRevisionId : entry.getRevisionIds()) {
						if (infoRevisionId < leftRevision.getId() || infoRevisionId < rightRevision.getId()) {
							inArchive = true;
							objInputStream.close();
							return inArchive;
						}
					}
				}
				objInputStream.close();
				return inArchive;
			} catch (final IOException ioException) {
				Logging.logError("unable to get archive entries - " + e, e, LOGGER);
			} catch (final ClassNotFoundException classNotFoundException) {
				Logging.logError(e.getMessage(), LOGGER);
			}
		}
		return inArchive;
	}

	private static ArchiveManager getArchiveManager(final GuiHost host) {
		// The ArchiveManager is reached through the AdminService, which is cast to PublicAccess to
		// get at its manager provider.
		final PublicAccess access = (PublicAccess) host.getConnection().getService(AdminService.class);
		return access.getManagerProvider().getManager(ArchiveManager.class);
	}
}
