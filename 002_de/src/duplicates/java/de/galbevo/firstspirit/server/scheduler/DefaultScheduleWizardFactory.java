/*
 * Supplies the default schedule wizard. Display name and description are read from the resource
 * bundle obtained through LookUp, and the wizard may run with or without a project and is always
 * reported as licensed. createDialog builds the wizard class by its name through reflection, so
 * this class has no compile-time dependency on it.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

/**
 * FirstSpirit-internal factory for creating the default schedule
 * configuration wizard.
 *
 */
public class DefaultScheduleWizardFactory implements ScheduleWizardFactory {

  @Override
  public String getDisplayName() {
    // The key is looked up on every call; ResourceBundle.getString throws MissingResourceException
    // when the key is absent.
    return LookUp.getNotNull(ResourceBundle.class)
      .getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizardFactory_Title");
  }

  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class)
      .getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizardFactory_Description");
  }

  @Override
  public boolean mayExecuteWithoutProject() {
    return true;
  }

  @Override
  public boolean mayExecuteWithProject() {
    return true;
  }

  @Override
  public ScheduleWizard createDialog(final Host host, final Window parent, final ScheduleStorage scheduleStorage) {
    // Create the ScheduleWizard through reflection
    try {
      // The loaded class must have a public constructor taking exactly (Host, Window,
      // ScheduleStorage) in that order, because getConstructor only finds public constructors with
      // a matching parameter list.
      final Class<?> type = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.DefaultScheduleWizard");
      final Object value = type.getConstructor(Host.class, Window.class, ScheduleStorage.class).newInstance(host, parent, scheduleStorage);
      // A class that does not implement ScheduleWizard fails here with a ClassCastException, which
      // none of the catch blocks below handle.
      return (ScheduleWizard)value;
    } catch (final ClassNotFoundException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    } catch (final InstantiationException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    } catch (final IllegalAccessException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    } catch (final InvocationTargetException e) {
      // Reports the exception thrown inside the wizard's constructor rather than the reflective
      // wrapper, so the message and cause name the real failure.
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e.getTargetException(), e.getTargetException());
    } catch (final NoSuchMethodException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    }
  }

  @Override
  public boolean isLicensed(Host host) {
    return true;
  }

}
