package de.galbevo.firstspirit.server.scheduler;

/**
 * Data Transfer Object for the {@link de.galbevo.firstspirit.access.schedule.RepairReferencesTask}.
 */
public class RepairReferencesTaskDTO extends ScheduleTaskDTO {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Constructor used for serialization.
     */
    RepairReferencesTaskDTO() {
        // The name is null here and is expected to be restored by deserialization.
        super(null);
    }

	/**
     * Constructor used on client side.
     *
     * @param name the schedule task name.
     */
    public RepairReferencesTaskDTO(final String name) {
        super(name, null);
    }

	@Override
	public String getExecutorClassName() {
		// This string must name the executor class exactly, because the executor is resolved by
		// name.
		return "de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskExecutor";
	}

	public boolean isProjectTask() {
		return true;
	}

    @Override
    public RepairReferencesTaskDTO clone() {
        // The cast holds because super.clone keeps the runtime class.
        return (RepairReferencesTaskDTO) super.clone();
    }

}
