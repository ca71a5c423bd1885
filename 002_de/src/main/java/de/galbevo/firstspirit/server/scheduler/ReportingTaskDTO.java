package de.galbevo.firstspirit.server.scheduler;

@findbugs.SuppressWarnings("RI_REDUNDANT_INTERFACES")
public class ReportingTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto
{
	private static final long serialVersionUID = -1l;
	private static boolean SERIALIZE_SUPER_CLASS = true;

	// [DTO][serialVersionUID]: add/change members here

	/**
	 * Standard value of maximum compaction runtime (2 hours).
	 */
	public static final int TWO_HOURS_IN_MILLISECONDS = 7200000;

	/**
	 * Compaction limit in milliseconds. The public constructor starts it at two hours; the package
	 * constructor leaves it at 0.
	 */
	private long _maxCompactionRuntime;
	// [/DTO]

	/**
	 * Creates a new reporting DTO. Not for external use.
	 */
	ReportingTaskDTO()
	{
	}

	/**
	 * Creates a new reporting DTO with the given name.
	 *
	 * @param name the name of the task
	 */
	public ReportingTaskDTO(final String name)
	{
		super(name);
		// 7200000 ms = 2 * 60 * 60 * 1000.
		_maxCompactionRuntime = TWO_HOURS_IN_MILLISECONDS;
	}

	/**
	 * @return Maximum minutes in milliseconds to execute compaction.
	 */
	public long getMaxCompactionRuntime()
	{
		return _maxCompactionRuntime;
	}

	public void setMaxCompactionRuntime(final long maxCompactionRuntime)
	{
		_maxCompactionRuntime = maxCompactionRuntime;
	}

	@Override
	public String getExecutorClassName()
	{
		return "de.galbevo.firstspirit.server.scheduler.ReportingTaskExecutor";
	}

	@Override
	public ReportingTaskDTO clone()
	{
		return (ReportingTaskDTO)super.clone();
	}
}
