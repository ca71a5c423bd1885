/*
 * Merges two texts, either in the in-app three-way merge view or, when the user has configured a
 * merge tool, in an external tool that works on temporary files. The external path writes both
 * inputs and an empty result file, starts the tool, and then shows a small dialog. The dialog's
 * Apply button stays disabled until a background poll sees the result file change. The poll's
 * handle is kept in a field shared by the start and stop helpers, and every exit from the external
 * path stops it. Apply returns the result file's text; Cancel or a configuration error returns
 * null.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.ui.diff.ThreeWayMerge;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MergeOperationImpl implements MergeOperation {

	private final SpecialistsBroker _broker;
	/**
	 * Handle of the running result-file poll; null when no poll is active.
	 */
	private ScheduledFuture<?> _fileObserver;

	public MergeOperationImpl(final SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public String perform(final String sourceObject, final String referenceObject) {
		// The choice is made on each call from the user's current bindings, so a changed setting
		// applies to the next merge.
		if (useExternalMergeTool()) {
			return performExternally(sourceObject, referenceObject);
		}
		else {
			final ThreeWayMerge threeWayMerge = new ThreeWayMerge(_broker);
			final LocalizationAgent i18N = _broker.requireSpecialist(LocalizationAgent.TYPE);
			threeWayMerge.setOriginalHeader(i18N.getMessage("fs-resource.fs.ui.operations.MergeOperationImpl_CurrentProjectVersion"));
			threeWayMerge.setResultHeader(i18N.getMessage("fs-resource.fs.ui.operations.MergeOperationImpl_FutureProjectVersion"));
			threeWayMerge.setModifiedHeader(i18N.getMessage("fs-resource.fs.ui.operations.MergeOperationImpl_LocalVersion"));
			return threeWayMerge.perform(sourceObject, sourceObject, referenceObject);
		}
	}

	private String performExternally(final String sourceObject, final String referenceObject) {
		try {
			// create temporary files
			final String fileNameBase = UUID.randomUUID().toString();
			final File sourceFile  = FileUtilities.createTempFile(fileNameBase + ".original.txt", true);
			FileUtilities.stringToFile(sourceFile, sourceObject);
			final File referenceFile  = FileUtilities.createTempFile(fileNameBase + ".modified.txt", true);
			FileUtilities.stringToFile(referenceFile, referenceObject);
			final File resultFile  = FileUtilities.createTempFile(fileNameBase + ".mergeresult.txt", true);
			// Written empty so the tool has a result target; its modification time when polling
			// starts is the baseline for detecting a save.
			FileUtilities.stringToFile(resultFile, "");

			// start external merge tool
			final OSAgent osAgent = _broker.requireSpecialist(OSAgent.TYPE);
			osAgent.openFileMerge(sourceFile.getCanonicalPath(), referenceFile.getCanonicalPath(), resultFile.getCanonicalPath());


			final LocalizationAgent i18N = _broker.requireSpecialist(LocalizationAgent.TYPE);


			// Set only by the Apply listener and read after the dialog returns; a final holder is
			// needed because the anonymous listener cannot assign a local variable.
			final AtomicBoolean applied = new AtomicBoolean(false);

			final Window window = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
			final SelfDisposingDialog dialog = new SelfDisposingDialog(window, i18N.getMessage("fs-resource.global_Merge"), true);

			final JPanel buttons = new JPanel();
			buttons.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
			final JButton apply = new JButton(i18N.getMessage("global_Apply"));
			// Stays disabled until the poll sees the result file modified, so the untouched empty
			// result cannot be applied.
			apply.setEnabled(false);
			apply.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					applied.set(true);
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
			buttons.add(apply);
			final JButton cancel = new JButton(i18N.getMessage("global_Cancel"));
			cancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
			buttons.add(Box.createHorizontalStrut(10));
			buttons.add(cancel);
			dialog.add(buttons);
			dialog.pack();
			GuiUtil.centerWindow(dialog, dialog.getOwner());

			startObservation(resultFile, apply);

			dialog.setVisible(true);

			// return result
			if(!applied.get()) return null;
			return FileUtilities.fileToString(resultFile, "UTF-8");
		}
		catch (final IllegalStateException e) {
			final LocalizationAgent i18N = _broker.requireSpecialist(LocalizationAgent.TYPE);
			final RequestOperation request = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			request.setKind(RequestOperation.Kind.ERROR);
			request.setTitle(i18N.getMessage("fs-resource.ui.operations.Merge_errorTitle"));
			final RequestOperation.Answer gotoConf = request.addAnswer(i18N.getMessage("fs-resource.fs.stores.globalstore_UserSettings"));
			request.addOk();
			// Only the settings answer opens the display of the first UserProperties child of the
			// global store; OK just falls through to null.
			if (gotoConf.equals(request.perform(i18N.getMessage("fs-resource.ui.operations.Merge_errorMessage")))) {
				final DisplayElementOperation displayPreferences = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayElementOperation.TYPE));
				final UserProperties userProps = Objects.requireNonNull(_broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.GLOBALSTORE)
						.<UserProperties>getChildren(UserProperties.class).getFirst());
				displayPreferences.perform(userProps);
			}
			return null;
		}
		catch (final IOException e) {
			// I/O failures on the temporary files are rethrown unchecked as IoError instead of
			// becoming a null result.
			throw new IoError(e);
		}
		finally {
			// Runs on success, on the handled error and on thrown exceptions alike, so no poll
			// outlives the call.
			stopObservation();
		}
	}

	private boolean useExternalMergeTool() {
		final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
		final Map<String, String> userBindings = userAgent.getUser().getUserBindings();
		final String mergeTool = userBindings.get("mergeTool");
		// A missing binding, or one that is blank after trimming such as "  ", keeps the in-app
		// merge.
		return !(mergeTool == null || mergeTool.trim().isEmpty());
	}

	private void startObservation(final File file, final JButton apply) {
		final long lastModified = file.lastModified();
		_fileObserver = de.galbevo.firstspirit.client.gui.util.GuiUtil.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// On the first differing modification time, the button is enabled on the event
				// dispatch thread, because Swing components must be changed there. The poll then
				// cancels itself, so this fires once.
				if(lastModified != file.lastModified()) {
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							apply.setEnabled(true);
						}
					});
					stopObservation();
				}
			}
		}, 200, 200);
	}

	private void stopObservation() {
		// Cancels with interruption allowed and clears the field, so a second call does nothing.
		if(_fileObserver != null) _fileObserver.cancel(true);
		_fileObserver = null;
	}
}
