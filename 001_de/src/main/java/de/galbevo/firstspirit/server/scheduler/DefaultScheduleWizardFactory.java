/*
 * Offers the default schedule wizard: it supplies a localized name and description and builds the
 * wizard dialog by reflection from a class named by a string. It allows use with and without a
 * project and reports itself licensed for any host.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;

import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

public class DefaultScheduleWizardFactory implements ScheduleWizardFactory {
  public String getDisplayName() {
    // ResourceBundle.getString throws MissingResourceException when the key is absent from the
    // bundle.
    final ResourceBundle bundle = LookUp.getNotNull(ResourceBundle.class);
    return bundle.getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizardFactory_Title");
  }

  public String getDescription() {
    final ResourceBundle bundle = LookUp.getNotNull(ResourceBundle.class);
    return bundle.getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizardFactory_Description");
  }

  public boolean mayExecuteWithoutProject() {
    return true;
  }

  public boolean mayExecuteWithProject() {
    return true;
  }

  public ScheduleWizard createDialog(final Host host, final Window owner, final ScheduleStorage adapter) {
    try {
      // Loading by name and calling the (Host, Window, ScheduleStorage) constructor means that a
      // missing class or signature only shows up at run time.
      final Class<?> clazz = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.DefaultScheduleWizard");
      final Constructor<?> constructor = clazz.getConstructor(Host.class, Window.class, ScheduleStorage.class);
      final Object wizard = constructor.newInstance(host, owner, adapter);
      return (ScheduleWizard) wizard;
    } catch (final ClassNotFoundException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    } catch (final InstantiationException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    } catch (final IllegalAccessException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    } catch (final InvocationTargetException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e.getTargetException(), e.getTargetException());
    } catch (final NoSuchMethodException e) {
      throw new IllegalStateException("Error creating DefaultScheduleWizard - " + e, e);
    }
  }

  /**
   * Returns true for any host, including null, without looking at it.
   */
  public boolean isLicensed(final Host host) {
    return true;
  }
}
