/*
 * Runs commands once or repeatedly after a delay in milliseconds and returns a Task that cancels
 * or checks each one.
 */
package de.galbevo.common.base.control;

public interface Scheduler {

    Task repeat(long milliseconds, Command command);

    Task schedule(long milliseconds, Command command);

    void shutDown();

    public interface Command {

        void execute();
    }

    public interface Task {

        void cancel();

        boolean isDone();
    }
}
