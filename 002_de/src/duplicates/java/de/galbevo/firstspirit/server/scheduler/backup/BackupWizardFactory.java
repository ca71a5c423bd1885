/*
 * Schedule-wizard factory for project backups. It supplies a localized name and description from
 * the looked-up ResourceBundle and declares that it needs a project. It builds the backup wizard
 * by loading its class by name and calling a constructor chosen by the parent window type.
 * Licensing is answered by the server's ExportManager.
 */
package de.galbevo.firstspirit.server.scheduler.backup;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.ScheduleWizard;
import de.galbevo.firstspirit.server.scheduler.ScheduleWizardFactory;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * Factory for the backup wizard
 */
public class BackupWizardFactory implements ScheduleWizardFactory {
	@Override
	public String getDisplayName() {
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.BackupWizardFactory_Title");
	}

	@Override
	public String getDescription() {
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.BackupWizardFactory_Description");
	}

	@Override
	public boolean mayExecuteWithoutProject() {
		return false;
	}

	@Override
	public boolean mayExecuteWithProject() {
		return true;
	}

	@Override
	public ScheduleWizard createDialog(final Host host, final Window parent, final ScheduleStorage scheduleStorage) {
		try {
			// The wizard class is resolved by name at runtime, so its absence shows up here as
			// ClassNotFoundException.
			final Class<?> type = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.BackupWizard");
			final Constructor<?> constructor;
			// A JDialog parent selects the (Host, JDialog, ScheduleStorage) constructor, and every
			// other Window gets the Frame constructor. A parent must therefore be a JDialog or a
			// Frame for newInstance to accept it.
			if (parent instanceof JDialog) {
				constructor = type.getConstructor(Host.class, JDialog.class, ScheduleStorage.class);
			} else {
				constructor = type.getConstructor(Host.class, Frame.class, ScheduleStorage.class);
			}
			final Object value = constructor.newInstance(host, parent, scheduleStorage);
			return (ScheduleWizard) value;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is unwrapped and used as both message and cause, in
			// place of the reflective wrapper.
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e.getTargetException(), e.getTargetException());
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		}
	}

	@Override
	public boolean isLicensed(Host host) {
		// The host's connection must be a ServerConnection; the answer is the export manager's
		// enterprise backup license flag.
		return ((ServerConnection) host.getConnection()).getManager(ExportManager.class).isEnterpriseBackupLicensed();
	}
}
