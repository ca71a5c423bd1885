/*
 * Lets the user save a temporary file under a chosen name: constructing the action looks up the
 * GUI host and hands an Exporter to GuiUtil.execute. The Exporter asks the host's OperationAgent
 * for a save target, confirms overwriting an existing target in a CMSDialog, and then moves the
 * temporary file there with FileUtilities.move, so the temporary file itself becomes the export.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;

import java.io.File;
import java.util.List;

import javax.swing.UIManager;

final class SaveAsAction
{
	/**
	 * The export starts as a side effect of construction; there is nothing to call afterwards.
	 */
	SaveAsAction(final File tmpFile)
	{
		// retrieve referencing objects
		final GuiHost host = LookUp.getNotNull(GuiHost.class);

		// execute action
		GuiUtil.execute(new Exporter(host, tmpFile));
	}

	/**
	 * Holds the host and the temporary file handed over by SaveAsAction for use when it runs.
	 */
	private static class Exporter implements Runnable
	{
		private final GuiHost _host;

		private final File _file;

		private Exporter(final GuiHost host, final File file)
		{
			_host = host;
			_file = file;
		}

		/**
		 * Any failure, including a cancelled or failing dialog or move, is logged at debug
		 * level and shown to the user in an error dialog.
		 */
		@Override
		public void run()
		{
			try
			{
				// determine target
				final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
				final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
				final SelectFileOperation selectFileOperation = operationAgent.getOperation(SelectFileOperation.TYPE);
				// Configures a save dialog limited to the fsr extension and prefilled with the
				// temporary file's name, so the suggested target keeps that name unless the user
				// changes it.
				selectFileOperation.setKind(SelectFileOperation.Kind.SAVE);
				selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.USER_DEFINED);
				selectFileOperation.addSelectableExtensions("fsr");
				selectFileOperation.setPathContext(SelectFileOperation.PathContext.COMMON);
				selectFileOperation.setFilename(_file.getName());
				selectFileOperation.setTitle(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_Export"));
				final List<EnhancedFile> files = selectFileOperation.perform();

				// export?
				if (!files.isEmpty())
				{
					// Only the first selected entry is used as the target.
					final File selectedFile = files.get(0).getFile();

					// ask for overwrite?
					final File exportFile;
					if (selectedFile.exists())
					{
						final String[] buttons = {
						                          _host.getResourceBundle().getString("de.galbevo.firstspirit.client_Overwrite"),
						                          _host.getResourceBundle().getString("global_Cancel")};

						final CMSDialog dialog = new CMSDialog(
						                                       _host.getMasterFrame(),
						                                       UIManager.getIcon("OptionPane.questionIcon"),
						                                       _host.getResourceBundle().getString("de.galbevo.firstspirit.client_Overwrite"),
						                                       _host.getResourceBundle().getString("de.galbevo.firstspirit.client_ExportFileExistsMsg2"),
						                                       buttons);
						final int result = dialog.getResult();
						// Result 0 is taken as the first entry of buttons, the overwrite label;
						// any other result ends the export.
						if (result == 0)
						{
							exportFile = _file;
						}
						else
						{
							// export cancelled, the temporary file is left untouched
							return;
						}
					}
					else
					{
						// Both branches export the same temporary file; the check above only
						// decides whether to ask first.
						exportFile = _file;
					}
					// move temporary file to target
					FileUtilities.move(exportFile, selectedFile);
				}
			}
			catch (Exception e)
			{
				Logging.logDebug("export failed.", e, SaveAsAction.class);
				CMSDialog.showErrorDialog(_host.getMasterFrame(),
				                          _host.getResourceBundle().getString("de.galbevo.firstspirit.client_Export"),
				                          e.toString());
			}
		}
	}

}
