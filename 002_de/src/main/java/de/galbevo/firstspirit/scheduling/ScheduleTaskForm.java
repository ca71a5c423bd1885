/*
 * Defines a form tied to a task configuration that holds a name, a description and custom data of
 * type D; load and store take that configuration, and openAndWait takes a parent window and a
 * title.
 */
package de.galbevo.firstspirit.scheduling;

import java.awt.Window;

public interface ScheduleTaskForm<D extends ScheduleTaskData> {

    void load(ScheduleTaskConfiguration<D> configuration);

    void store(ScheduleTaskConfiguration<D> configuration);

    boolean openAndWait(Window parent, String title);

    interface ScheduleTaskConfiguration<D extends ScheduleTaskData> {

        D getCustomData();

        void setCustomData(D customData);

        String getName();

        void setName(String name);

        String getDescription();

        void setDescription(String description);
    }

}
