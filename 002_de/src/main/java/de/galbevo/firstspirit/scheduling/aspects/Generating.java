/*
 * A schedule task aspect, keyed by TYPE, that reports how many pages were generated.
 */
package de.galbevo.firstspirit.scheduling.aspects;

public interface Generating {
    ScheduleTaskAspectType<Generating> TYPE = ScheduleTaskAspectType.create(Generating.class);

    int getNumberOfGeneratedPages();
}
