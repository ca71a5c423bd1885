/*
 * Offers the backup wizard in the schedule administration: its texts come from the looked-up
 * ResourceBundle, it is allowed only for entries with a project, and its availability follows the
 * enterprise backup license reported by the server's ExportManager. createDialog loads the wizard
 * class by name at run time and calls the constructor that matches the parent window's type,
 * wrapping reflective failures in IllegalStateException.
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

public class BackupWizardFactory implements ScheduleWizardFactory {

	@Override
	public String getDisplayName() {
		// getString throws MissingResourceException when the key is absent from the bundle.
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.BackupWizardFactory_Title");
	}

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
	public ScheduleWizard createDialog( final Host host, final Window parent, final ScheduleStorage scheduleStorage )
	{
		try
		{
			final Class<?> clazz = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.BackupWizard");
			final Constructor<?> ctor;

			// The parent must be a JDialog or a Frame: any other Window selects the Frame
			// constructor, and newInstance then rejects the argument with
			// IllegalArgumentException, which propagates without the wrapping used below.
			if (parent instanceof JDialog) {
				ctor = clazz.getConstructor(Host.class, JDialog.class, ScheduleStorage.class);
			}
			else {
				ctor = clazz.getConstructor(Host.class, Frame.class, ScheduleStorage.class);
			}

			return (ScheduleWizard) ctor.newInstance(host, parent, scheduleStorage);
		}
		catch (final ClassNotFoundException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		}
		catch (final InstantiationException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		}
		catch (final IllegalAccessException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		}
		catch (final InvocationTargetException e) {
			// The target exception is unwrapped so message and cause describe what the wizard's
			// constructor itself threw, not the reflective wrapper.
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e.getTargetException(), e.getTargetException());
		}
		catch (final NoSuchMethodException e) {
			throw new IllegalStateException("Error creating BackupWizardDialog - " + e, e);
		}
	}

	@Override
	public boolean isLicensed(final Host host) {
		// The host's connection must be a ServerConnection, as it is cast without a check.
		final ExportManager exportManager = ((ServerConnection) host.getConnection()).getManager(ExportManager.class);
		return exportManager.isEnterpriseBackupLicensed();
	}
}
