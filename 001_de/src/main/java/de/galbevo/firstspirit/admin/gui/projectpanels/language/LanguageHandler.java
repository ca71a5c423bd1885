/*
 * Performs the language panel's actions that need project services, reaching the project, admin
 * service, resource bundle, table and menu items through ProjectLanguagePanel getters.
 * updateGenerateTasks asks for confirmation, then sets the generate flag for the given language on
 * every generate task of the project's schedule entries and reports, in an HTML info dialog, the
 * entries it could not lock. showPopup opens the language context menu, enabling the row-dependent
 * items according to the clicked row.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels.language;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class LanguageHandler {

	private final ProjectLanguagePanel _languagePanel;

	LanguageHandler(final ProjectLanguagePanel languagePanel) {
		_languagePanel = languagePanel;
	}

	void updateGenerateTasks(final Language newLang) {
		final int res = CMSDialog.showYesNoDialog(
				_languagePanel.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.ProjectLanguagePanel_GenerateLanguage"),
				_languagePanel.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.ProjectLanguagePanel_GenerateLanguageMsg"));

		// -2: the user confirmed the dialog
		if (res == CMSDialog.YES) {
			// Holds the name and ID of each entry that another user had locked; those entries stay
			// unchanged.
			final Set<String> lockedEntries = updateScheduleEntries(newLang);

			final StringBuilder msg = new StringBuilder();

			msg.append("<HTML>");
			msg.append(_languagePanel.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels_ScheduleEntryUpdatePerformed"));

			if (!lockedEntries.isEmpty()) {
				msg.append("<BR><BR>");
				// Newlines in the resource text become <BR> because HTML rendering in the dialog
				// ignores plain line breaks.
				msg.append(_languagePanel.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels_ScheduleEntryUpdateLocked").replaceAll("\n", "<BR>"));
				msg.append("<BR>");
				msg.append("<UL>");

				for (final String entry : lockedEntries) {
					msg.append("<LI>");
					msg.append(XmlUtilities.normalizeText(entry));
					msg.append("</LI>");
				}

				msg.append("</UL>");
			}

			msg.append("</HTML>");

			CMSDialog.showInfoDialog(msg.toString());
		}
	}

	/**
	 * An entry is locked only when its first GenerateTask is met, so entries without one are
	 * neither locked nor saved. isLocked turns true only after lock() returns, so a LockException
	 * leaves it false and the finally block skips save and unlock for that entry.
	 */
	private Set<String> updateScheduleEntries(final Language newLang) {
		final Set<String> lockedEntries = new HashSet<String>();
		final List<TemplateSet> templateSets = _languagePanel.getProject().getTemplateSets();

		for (final ScheduleEntry entry : _languagePanel.getAdminService().getScheduleStorage().getScheduleEntries(_languagePanel.getProject())) {
			boolean isLocked = false;

			try {
				for (final ScheduleTask task : entry.getTasks()) {
					if (task instanceof GenerateTask) {
						if (!isLocked) {
							entry.lock();
							isLocked = true;
						}

						final GenerateTask gTask = (GenerateTask)task;

						for (final TemplateSet set : templateSets) {
							// Each template set's flag follows its own active state, e.g. an
							// active set and an inactive one get true and false for the new
							// language.
							gTask.setGenerateFlag(newLang, set, set.isActive());
						}
					}
				}
			} catch (final LockException e) {
				Logging.logError("schedule entry '" + entry.getName() + "' (ID=" + entry.getId() +
						") already locked by " + e.getUserLoginName() + " - " + e, e, ProjectLanguagePanel.getLOGGER());

				lockedEntries.add(entry.getName() + " (ID=" + entry.getId() + ')');
			} finally {
				if (isLocked) {
					entry.save();
					entry.unlock();
				}
			}
		}

		return lockedEntries;
	}

	protected void showPopup(final MouseEvent e) {
		if (GuiUtil.isRightMouseButton(e)) {
			final Component comp = e.getComponent();

			if (comp instanceof JTable) {
				final JTable table = (JTable)e.getComponent();
				final int index = table.rowAtPoint(e.getPoint());

				if (index > -1) {
					// The right-clicked row becomes the only selection, so the menu actions apply
					// to it.
					table.setRowSelectionInterval(index, index);
					// Limits come from the project's language count: with three languages, row 0
					// disables up, row 2 disables down and last, and a single language cannot be
					// deleted.
					final int languageCount = _languagePanel.getProject().getLanguages().size();
					_languagePanel.getDeleteLanguageMni().setEnabled(languageCount > 1);
					_languagePanel.getSortUpMni().setEnabled(index > 0);
					_languagePanel.getSortDownMni().setEnabled(index < languageCount - 1);
					_languagePanel.getSortLastMni().setEnabled(index < languageCount - 1);
					_languagePanel.getPopupLanguage().pack();
					_languagePanel.getPopupLanguage().show(table, e.getX(), e.getY() - _languagePanel.getPopupLanguage().getHeight());
					_languagePanel.getPopupLanguage().show(table, e.getX(), e.getY() - _languagePanel.getPopupLanguage().getHeight());
				}
			} else if (comp instanceof JScrollPane) {
				final JScrollPane pane = (JScrollPane)comp;

				if (comp == _languagePanel.getLanguageScrollPane()) {
					// A click on the empty scroll pane area has no row, so all row-specific items
					// are disabled.
					_languagePanel.getDeleteLanguageMni().setEnabled(false);
					_languagePanel.getSortUpMni().setEnabled(false);
					_languagePanel.getSortDownMni().setEnabled(false);
					_languagePanel.getSortLastMni().setEnabled(false);
					_languagePanel.getPopupLanguage().pack();
					_languagePanel.getPopupLanguage().show(pane, e.getX(), e.getY() - _languagePanel.getPopupLanguage().getHeight());
					_languagePanel.getPopupLanguage().show(pane, e.getX(), e.getY() - _languagePanel.getPopupLanguage().getHeight());
				}
			}
		}
	}
}
