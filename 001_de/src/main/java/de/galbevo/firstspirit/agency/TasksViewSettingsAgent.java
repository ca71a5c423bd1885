/*
 * Specialist type for reading and storing a tasks view divider location.
 */
package de.galbevo.firstspirit.agency;

public interface TasksViewSettingsAgent {

    SpecialistType<TasksViewSettingsAgent> TYPE = new SpecialistType<TasksViewSettingsAgent>(null) {};

    int getDividerLocation();

    void setDividerLocation(int location);

}
