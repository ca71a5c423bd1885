/*
 * Carries the recipient, subject, template text and options of a mail task, and names
 * MailTaskExecutor as the class that runs it.
 */
package de.galbevo.firstspirit.server.scheduler;

/**
 * @see de.galbevo.firstspirit.access.schedule.MailTask
 */
public class MailTaskDTO extends ScheduleTaskDTO {
    private static final long serialVersionUID = 0L;
    private static boolean SERIALIZE_SUPER_CLASS = true;

    private String _email;
    private String _subject;
    /**
     * Template source, stored unrendered; MailTaskExecutor renders it with #context and #task
     * before sending.
     */
    private String _text;
    /**
     * When set, the executor attaches the zipped logs of the task results finished before the
     * current run.
     */
    private boolean _appendLogFiles;
    private boolean _useEntryAllocator;

    /* package */ MailTaskDTO() {
        // Leaves the entry allocator flag false and every text field null, unlike the named
        // constructor, which turns the flag on.
        super();
    }

    public MailTaskDTO(final String name) {
        super(name);
        _useEntryAllocator = true;
    }

    public boolean getUseEntryAllocator() {
        return _useEntryAllocator;
    }

    public void setUseEntryAllocator(final boolean value) {
        _useEntryAllocator = value;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(final String value) {
        _email = value;
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(final String value) {
        _subject = value;
    }

    public String getText() {
        return _text;
    }

    public void setText(final String value) {
        _text = value;
    }

    public boolean getAppendLogFiles() {
        return _appendLogFiles;
    }

    public void setAppendLogFiles(final boolean append) {
        _appendLogFiles = append;
    }

    @Override
    public String getExecutorClassName() {
        return "de.galbevo.firstspirit.server.scheduler.MailTaskExecutor";
    }

    @Override
    public MailTaskDTO clone() {
        // Adds no copying of its own, because the fields here are strings and booleans.
        return (MailTaskDTO) super.clone();
    }
}
