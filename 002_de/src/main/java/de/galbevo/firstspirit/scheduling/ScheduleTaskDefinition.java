package de.galbevo.firstspirit.scheduling;

/**
 * Definition of a schedule task, giving its index and name.
 */
public interface ScheduleTaskDefinition {

    int getIndex();

    String getName();

}
