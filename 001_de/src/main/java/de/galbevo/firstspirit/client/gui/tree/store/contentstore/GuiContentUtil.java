/*
 * Deletes content-store datasets after asking the user, and switches expensive operations on or
 * off per content through a system property. The single and bulk delete paths share
 * confirmDeletion, which builds a yes/no question with an optional checkbox to remove the released
 * version too. The DeleteMode it returns decides whether deleteReleaseVersion runs after the
 * working dataset has been deleted, and each successfully deleted dataset is then handed to the
 * undelete agent. Lock and concurrent-change failures become localized error dialogs. The bulk
 * path instead collects per-dataset outcomes in a DeletionResult, which is shown only when it
 * reports no success.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.agency.UndeleteAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation.Answer;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Entity.PersistentState;
import de.galbevo.or.schema.KeyValue;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GuiContentUtil {

	private static final String DISABLE_EXPENSIVE_OPERATIONS = "disableExpensiveCSOperations";
	/**
	 * Set once in the static initializer and has three states: null when the property is absent,
	 * an empty set when the property is an empty string, and otherwise the UIDs taken from its
	 * comma-separated value.
	 */
	private static Set<String> EXPENSIVE_OPERATIONS_DISABLED_UIDS;

	static {
		String uids = System.getProperty(DISABLE_EXPENSIVE_OPERATIONS);
		if (uids != null) {
			if (uids.isEmpty()) {
				EXPENSIVE_OPERATIONS_DISABLED_UIDS = Collections.emptySet();
			} else {
				Set<String> disabledUids = new HashSet<String>();
				// Entries are split on commas only and are not trimmed, so the value "a, b" yields
				// the UIDs "a" and " b".
				Collections.addAll(disabledUids, uids.split(","));
				EXPENSIVE_OPERATIONS_DISABLED_UIDS = disabledUids;
			}
		} else {
			EXPENSIVE_OPERATIONS_DISABLED_UIDS = null; // property not set
		}
	}

	/**
	 * Class used as the logging context when deleting a release version fails.
	 */
	private static final Class<GuiContentUtil> LOGGER = GuiContentUtil.class;

	/**
	 * Returns true for every element when the property is absent, and false for every element when
	 * it is empty. Otherwise it returns false only for a content whose UID is listed, and a null
	 * element counts as enabled. Example: with the value "news,shop", a content with UID "shop"
	 * gets false and one with UID "blog" gets true.
	 */
	public static boolean enableExpensiveOperations(Content2 storeElement) {
		if (EXPENSIVE_OPERATIONS_DISABLED_UIDS == null) {
			return true;
		}

		if (EXPENSIVE_OPERATIONS_DISABLED_UIDS.isEmpty()) {
			return false;
		}

		return storeElement == null || !EXPENSIVE_OPERATIONS_DISABLED_UIDS.contains(storeElement.getUid());
	}

	/**
	 * Determines technical id of the wrapped entity.
	 *
	 * @param guiStoreElement GuiStoreElement which wraps an entity.
	 *
	 * @return technical id
	 */
	public static long determineEntityId(GuiStoreElement guiStoreElement) {
		// Stays null when a GuiContent has no selected dataset or the element is of another type;
		// that null is passed on to ContentUtil.getTechnicalId as is.
		Entity entity = null;

		if(guiStoreElement instanceof GuiContent) {
			Dataset selectedDataset = ((GuiContent) guiStoreElement).getSelectedDataset();

			if(selectedDataset != null) {
				entity = selectedDataset.getEntity();
			}
		} else if(guiStoreElement instanceof GuiDataset) {
			entity = ((GuiDataset) guiStoreElement).getDataset().getEntity();
		}

		return ContentUtil.getTechnicalId(entity);
	}

	/**
	 * Deletes the given {@link Dataset} after asking the user for confirmation.
	 *
	 * @param broker the broker for the required agents
	 * @param dataset the dataset to delete
	 * @return whether the dataset has actually been deleted
	 */
	public static boolean deleteEntity(final SpecialistsBroker broker, final Dataset dataset) {
		// Delegates with selectNeighbour false, so no other dataset is displayed before the
		// deletion.
		return deleteEntity(broker, dataset, false);
	}

	/**
	 * Deletes the given {@link Dataset} after asking the user for confirmation.
	 *
	 * @param broker the broker for the required agents
	 * @param dataset the dataset to delete
	 * @param selectNeighbour true, to select a neighbour dataset before deleting, false otherwise
	 * @return whether the dataset has actually been deleted
	 */
	public static boolean deleteEntity(final SpecialistsBroker broker, final Dataset dataset, final boolean selectNeighbour) {
		final LocalizationAgent localization = broker.requireSpecialist(LocalizationAgent.TYPE);
		final Session session;
		final RequestOperation deleteOp;
		final Answer deleteAnswer;
		final Content2 superParent;
		final Entity entity;
		final ProjectAgent projectAgent;
		// Stays DEFAULT for entities in state NEW, which skip every confirmation below.
		DeleteMode deleteMode = DeleteMode.DEFAULT;

		superParent = dataset.getParent();

		// A write lock only produces the error dialog, after which the method falls through to the
		// final return false. A dataset without a parent content also ends at that return, but
		// without any dialog.
		if (dataset.getWriteLock()) {
			String msg = localization.getMessage(
					"firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.workflowLockDelete");
			showErrorDialog(broker, msg);
		} else if (superParent != null) {
			entity = dataset.getEntity();

			// Entities still in state NEW skip both confirmation branches and go straight to
			// deletion in DEFAULT mode.
			if (entity.getState() != PersistentState.NEW) {

				// The parent content's schema reports which references point at this entity; any
				// incoming reference switches to the admin-only confirmation.
				ReferenceEntry[] incomingReferences =
						superParent.getSchema().getIncomingReferences(entity);

				session = entity.getSession();

				if (incomingReferences.length > 0) {
					// Non-admins cannot delete a referenced dataset at all; they only get the
					// error dialog and false.
					if (!broker.requireSpecialist(UserAgent.TYPE).getUser().isAdmin()) {
						String title = localization.getMessage(
						        "fs.client.gui.tree.store.AbstractGuiStoreElement_ObjectReferencedTitle");
						showErrorDialog(broker, title);
						return false;
					}
					final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
					deleteOp = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
					deleteOp.setKind(RequestOperation.Kind.QUESTION);

					JCheckBox chkDeleteReleased = null;
					// in release mode with temporal tables allow to delete the release version of the dataset as well
					projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
					// The release-version checkbox appears only when all of these hold: the
					// project uses release, the schema is temporal, the current session is not the
					// release session, and the dataset has been released at least once. Otherwise
					// chkDeleteReleased stays null and the mode stays DEFAULT.
					if (projectAgent.useRelease() && session.getSchema().isTemporal() && !session.isRelease() &&
							dataset.getReleaseStatus() != IDProvider.NEVER_RELEASED) {
						final JavaClientRequestConfigurator requestConfig = deleteOp.getConfigurator(JavaClientRequestConfigurator.class);
						chkDeleteReleased = new JCheckBox(localization.getMessage(
								"fs-resource.fs.client.gui.tree.store.contentstore.GuiContentUtil_DeleteReleaseVersionAsWell"));
						final JPanel container = new JPanel();
						container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
						container.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
						container.add(Box.createGlue());
						container.add(chkDeleteReleased);
						requestConfig.setAdditionalComponent(container);
					}

					final Answer yes = deleteOp.addYes();
					final Answer no = deleteOp.addNo();

					// With No preselected, accepting the dialog's default answer cancels the
					// deletion.
					deleteOp.setInitialAnswer(no);
					deleteAnswer = deleteOp.perform(
							localization.getMessage("de.galbevo.firstspirit.client_ConfirmDeleteReferencedMsg",
							broker.requireSpecialist(UIAgent.TYPE).getDisplayName(dataset)));

					// Any answer other than yes aborts with false before anything is deleted.
					if (!yes.equals(deleteAnswer)) {
						return false;
					}

					if (chkDeleteReleased != null && chkDeleteReleased.isSelected()) {
						TrackingUtil.track(broker, UsageTrackingPoint.CS_ENTITY_DELETE_RELEASE_VERSION_TOO, HitCategory.SA);
						deleteMode = DeleteMode.RELEASE_VERSION_AS_WELL;
					} else {
						deleteMode = DeleteMode.DEFAULT;
					}
				} else {
					final String message = localization.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.GuiContentUtil_deleteDataset",
							broker.requireSpecialist(UIAgent.TYPE).getDisplayName(dataset));
					// confirmDeletion returns NONE for any answer other than yes, and may return
					// RELEASE_VERSION_AS_WELL when its checkbox was ticked.
					deleteMode = confirmDeletion(broker, session, message, Collections.singleton(dataset));
					if (deleteMode == DeleteMode.NONE) {
						return false;
					}
				}
			}

			try {
				// The neighbour is displayed before deleting, while the dataset is still in the
				// list and its index can be found.
				if(selectNeighbour) {
					final Session workingSession = dataset.getEntity().getSession();
					final boolean release = workingSession.isRelease();
					final ContentSettingsAgent contentSettingsAgent = broker.requireSpecialist(ContentSettingsAgent.TYPE);
					final List<Dataset> datasetList = contentSettingsAgent.getSettings(superParent, release).getDatasets();
					final int indexOfDatasetToRemove = datasetList.indexOf(dataset);
					if (indexOfDatasetToRemove != -1 && datasetList.size() > 1) {
						Dataset neighbour;
						// The last dataset gets its predecessor and any other dataset gets its
						// successor. Example: in a list of three, removing index 2 shows index 1,
						// and removing index 0 also shows index 1. A one-element list, or a
						// dataset missing from the list, displays nothing.
						if (datasetList.size() == indexOfDatasetToRemove + 1) {
							neighbour = datasetList.get(indexOfDatasetToRemove - 1);
						} else {
							neighbour = datasetList.get(indexOfDatasetToRemove + 1);
						}
						final OperationAgent operations = broker.requireSpecialist(
								OperationAgent.TYPE);
						final DisplayElementOperation displayElementOperation =
								operations.getOperation(DisplayElementOperation.TYPE);
						if (displayElementOperation != null) {
							displayElementOperation.perform(neighbour);
						}
					}
				}
				// The working dataset is deleted first. Its key is read afterwards and used to
				// find the same record in the release session.
				dataset.delete();
				final KeyValue keyValue = dataset.getEntity().getKeyValue();
				if (deleteMode == DeleteMode.RELEASE_VERSION_AS_WELL && keyValue != null) {
					deleteReleaseVersion(superParent, keyValue);
				}
				// Reached only when the deletions above threw nothing, so a failed delete is never
				// offered for undelete.
				broker.requireSpecialist(UndeleteAgent.TYPE).add(dataset);
			} catch (ConcurrentChangeException e) {
				// True when the entity no longer exists, so the caller reports a record that
				// someone else removed as deleted.
				if (handleConcurrentChangeException(broker, dataset)) {
					return true;
				}
				return false;
			} catch (final LockException lockException) {
				final ServicesBroker servicesBroker = broker.requireSpecialist(ServicesBroker.TYPE);
				final AdminService adminService = servicesBroker.getService(AdminService.class);
				// The lock owner's real name goes into the message, or the localized unknown text
				// when no user has that id. The node name is the first component of the entity's
				// key.
				final User user = adminService.getUserStorage().getUserByID(lockException.getUserId());
				String userName = (user == null) ? localization.getMessage(
						"fs-resource.global_Unknown") : user.getRealname();
				String nodename = String.valueOf(entity.getKeyValue().getValue(0));
				String message = localization.getMessage(
						"fs-resource.gui.ui.operations_FailedDeletingDatasetBecauseOfLock", nodename, userName);
				showErrorDialog(broker, message);
				return false;
			} catch (Exception e) {
				// Any other failure is logged and shown with the raw exception message rather than
				// a localized text.
				Logging.logError("Cannot delete object!", e, GuiContentUtil.class);
				showErrorDialog(broker, "Cannot delete object!\n   " + e.getMessage());
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Bulk delete: a single confirmation covers all datasets, after which each dataset is handled
	 * separately and its outcome recorded in a DeletionResult. Returns false only when that result
	 * reports no success, after showing DeletionResultDialog.
	 */
	public static boolean deleteEntities(SpecialistsBroker broker, List<Dataset> datasets) {
		if (datasets.size() == 1) {
			// A single dataset takes the full single-delete path, with its own confirmation,
			// reference check and error dialogs.
			return deleteEntity(broker, datasets.get(0));
		}

		// Captured before any dialog opens, and later used as the owner of the result dialog.
		Window activeWindow = GuiUtil.getActiveWindow(broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());

		if (datasets.isEmpty()) {
			return true;
		}

		Dataset firstDataset = datasets.get(0);

		LocalizationAgent localization = broker.requireSpecialist(
				LocalizationAgent.TYPE);

		String message = localization.getMessage(
				"fs.client.gui.tree.store.contentstore.GuiContent.delete_datarecordCommit");

		// The first dataset's session stands for the whole list when deciding whether the
		// release-version checkbox can appear.
		DeleteMode deleteMode = confirmDeletion(broker, firstDataset.getEntity().getSession(), message, datasets);
		if (deleteMode == DeleteMode.NONE) {
			// Declining returns true, the same value as a completed deletion.
			return true;
		}

		boolean isAdmin = broker.requireSpecialist(UserAgent.TYPE).getUser().isAdmin();
		// refChoiceAll stays true until an admin ticks the box that applies the choice to further
		// conflicts. refDelete tells whether the current referenced dataset is skipped, and after
		// that tick its last value is reused for every later referenced dataset without asking.
		boolean refChoiceAll = true;
		boolean refDelete = true;
		DeletionResult result = new DeletionResult(datasets);

		for (Dataset dataset : datasets) {
			if (dataset.getWriteLock()) {
				result.setState(dataset, DeletionResult.State.WRITE_PROTECTED);
				continue;
			} else if (dataset.hasIncomingReferences()) {
				// Non-admins are never asked, so refDelete keeps its initial true and every
				// referenced dataset is marked REFERENCED.
				if (refChoiceAll && isAdmin) {
					Pair<Boolean, Boolean> confirmation = confirmDeletionOfReferenced(broker, dataset);
					// The pair's key is true when the admin answered yes, which clears refDelete
					// so the dataset is deleted; the pair's value is the checkbox state.
					refDelete = !confirmation.getKey();
					refChoiceAll = !confirmation.getValue();
				}
				if (refDelete) {
					result.setState(dataset, DeletionResult.State.REFERENCED);
					continue;
				}
			}

			try {
				dataset.delete();
				final KeyValue keyValue = dataset.getEntity().getKeyValue();
				if (deleteMode == DeleteMode.RELEASE_VERSION_AS_WELL && keyValue != null) {
					// Finding the release version needs a DatasetProvider: the parent content if
					// there is one, otherwise the dataset's table template.
					Object datasetProvider = dataset.getParent();
					if (datasetProvider == null) {
						datasetProvider = dataset.getTableTemplate();
					}
					deleteReleaseVersion((DatasetProvider) datasetProvider, keyValue);
				}
				broker.requireSpecialist(UndeleteAgent.TYPE).add(dataset);
				result.setState(dataset, DeletionResult.State.OK);
			} catch (LockException lockException) { // if dataset is locked, skip and continue
				final ServicesBroker servicesBroker = broker.requireSpecialist(ServicesBroker.TYPE);
				final AdminService adminService = servicesBroker.getService(AdminService.class);
				final User user = adminService.getUserStorage().getUserByID(lockException.getUserId());
				String userName = (user == null) ? localization.getMessage(
						"fs-resource.global_Unknown") : user.getRealname();
				String nodename = String.valueOf(dataset.getEntity().getKeyValue().getValue(0));
				String lockMessage = localization.getMessage(
						"fs-resource.gui.ui.operations_FailedDeletingDatasetBecauseOfLock", nodename, userName);
				// The lock message is stored per dataset and shown later in the result dialog, not
				// in an immediate error dialog.
				result.setErrorState(dataset, lockMessage);
			} catch (Exception e) {
				// Other failures store the exception's localized message, which Java allows to be
				// null.
				result.setErrorState(dataset, e.getLocalizedMessage());
			}
		}

		if (!result.getSuccess()) {
			DeletionResultDialog.show(activeWindow, broker, result);
			return false;
		}

		return true;
	}

	/**
	 * Deletes the record with the same key from the session the schema returns for true, after
	 * refreshing that session. Nothing happens when refresh reports false or no entity with that
	 * key exists there. A lock failure is only logged, so the working version that was already
	 * deleted stays deleted.
	 */
	private static void deleteReleaseVersion(final DatasetProvider datasetProvider, final KeyValue keyValue) {
		final Schema schema = datasetProvider.getSchema();
		final Session releasedSession = schema.getSession(true);
		if (releasedSession.refresh()) {
			final Entity releasedEntity = releasedSession.find(keyValue);
			if (releasedEntity != null) {
				Dataset releasedDataset = datasetProvider.getDataset(releasedEntity);
				try {
					releasedDataset.delete();
				} catch (LockException e) {
					Logging.logError("Failure deleting release version of dataset", e, LOGGER);
				}
			}
		}
	}

	/**
	 * Builds the shared yes/no question with No preselected. Returns RELEASE_VERSION_AS_WELL when
	 * yes was chosen with the checkbox ticked, DEFAULT for a plain yes, and NONE for any other
	 * answer.
	 */
	private static DeleteMode confirmDeletion(SpecialistsBroker broker, Session session, String message, Collection<Dataset> datasets) {
		final LocalizationAgent localization = broker.requireSpecialist(
				LocalizationAgent.TYPE);
		final RequestOperation confirmation = Objects.requireNonNull(broker.requireSpecialist(
				OperationAgent.TYPE).getOperation(RequestOperation.TYPE));

		confirmation.setKind(RequestOperation.Kind.QUESTION);
		JCheckBox chkDeleteReleased = null;
		// in release mode with temporal tables allow to delete the release version of the datasets as well
		ProjectAgent projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
		if (projectAgent.useRelease() && session.getSchema().isTemporal() && !session.isRelease()) {
			boolean showOption = false;
			// One released dataset in the selection is enough to show the checkbox, and the chosen
			// mode then applies to every dataset in the loop of deleteEntities.
			for (Dataset dataset : datasets) {
				if (dataset.getReleaseStatus() != IDProvider.NEVER_RELEASED) {
					showOption = true;
					break;
				}
			}
			if (showOption) {
				final JavaClientRequestConfigurator requestConfig = confirmation.getConfigurator(JavaClientRequestConfigurator.class);
				chkDeleteReleased = new JCheckBox(localization.getMessage(
						"fs-resource.fs.client.gui.tree.store.contentstore.GuiContentUtil_DeleteReleaseVersionAsWell"));
				final JPanel container = new JPanel();
				container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
				container.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
				container.add(Box.createGlue());
				container.add(chkDeleteReleased);
				requestConfig.setAdditionalComponent(container);
			}
		}

		final Answer yes = confirmation.addYes();
		final Answer no = confirmation.addNo();

		confirmation.setInitialAnswer(no);

		final Answer answer = confirmation.perform(message);

		if (yes.equals(answer)) {
			if (chkDeleteReleased != null && chkDeleteReleased.isSelected()) {
				TrackingUtil.track(broker, UsageTrackingPoint.CS_ENTITY_DELETE_RELEASE_VERSION_TOO, HitCategory.SA);
				return DeleteMode.RELEASE_VERSION_AS_WELL;
			} else {
				return DeleteMode.DEFAULT;
			}
		}
		return DeleteMode.NONE;
	}

	/**
	 * Returns the pair (answered yes, apply to further conflicts). A non-admin gets (false, true)
	 * without any dialog, which in deleteEntities means skipping this and every later referenced
	 * dataset.
	 */
	private static Pair<Boolean, Boolean> confirmDeletionOfReferenced(SpecialistsBroker broker, Dataset dataset) {
		final UserAgent userAgent = broker.requireSpecialist(UserAgent.TYPE);
		final User user = userAgent.getUser();
		if (!user.isAdmin()) {
			return Pair.create(false, true);
		}
		final LocalizationAgent localization = broker.requireSpecialist(LocalizationAgent.TYPE);
		final RequestOperation operation = Objects.requireNonNull(broker.requireSpecialist(
				OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.QUESTION);
		final Answer deleteAnswer = operation.addYes();
		final Answer cancelAnswer = operation.addNo();
		operation.setInitialAnswer(cancelAnswer);

		final JavaClientRequestConfigurator requestConfig = operation.getConfigurator(JavaClientRequestConfigurator.class);
		final JCheckBox chkDeleteAll = new JCheckBox(localization.getMessage(
				"fs-resource.fs.client.gui.tree.store.contentstore.GuiContentUtil_ApplyChoiceToFurtherConflicts"));
		final JPanel container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
		container.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		container.add(Box.createGlue());
		container.add(chkDeleteAll);
		requestConfig.setAdditionalComponent(container);

		String question = localization.getMessage("de.galbevo.firstspirit.client_ConfirmDeleteReferencedMsg",
				IDProviderControls.getDisplayName(dataset, broker));
		// Swing renders a text that starts with the html tag as HTML, so markup in the localized
		// question is displayed.
		Answer answer = operation.perform("<html>" + question);
		return Pair.create(deleteAnswer.equals(answer), chkDeleteAll.isSelected());
	}

	/**
	 * Shows an error-kind request whose only answer is OK; the returned answer is ignored.
	 */
	private static void showErrorDialog(SpecialistsBroker broker, String message) {
		final RequestOperation operation = Objects.requireNonNull(broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.ERROR);
		operation.addOk();
		operation.perform(message);
	}

	/**
	 * Returns true when the entity no longer exists: a deleted event is fired for the dataset and
	 * its parent, and a record-deleted message is shown. Otherwise the dataset's UI element, if
	 * there is one, drops its lock and reloads, a concurrent-change message is shown, and false is
	 * returned.
	 */
	private static boolean handleConcurrentChangeException(SpecialistsBroker broker, Dataset dataset) {
		// treat entity has been deleted
		final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

		if (dataset.getEntity().getState() == PersistentState.NOT_EXISTS) {
			broker.requireSpecialist(ActionEventsAgent.TYPE).process(StoreElementEvents.deleted(dataset, dataset.getParent()), null);

			String message = localizationAgent.getMessage(
					"firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.recordDeleted");
			showErrorDialog(broker, message);
			return true;
		} else {
			GuiStoreElement datasetUi = broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(dataset);
			if (datasetUi != null) {
				try {
					datasetUi.removeLock();
					datasetUi.refresh();
				} catch (LockException e) {
					Logging.logError("Unexpected error - unable to cancel edit - " + e, e, GuiContentUtil.class);
				}
			}
		}

		String message = localizationAgent.getMessage(
				"firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.concurrentChange");
		showErrorDialog(broker, message);
		return false;
	}

	/**
	 * NONE means the user did not answer yes. RELEASE_VERSION_AS_WELL also removes the dataset
	 * from the release session after the working version has been deleted.
	 */
	private enum DeleteMode {DEFAULT, RELEASE_VERSION_AS_WELL, NONE}
}
