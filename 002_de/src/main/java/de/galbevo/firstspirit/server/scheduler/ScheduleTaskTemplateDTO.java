package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.server.export.IdContext;

import java.io.Serializable;

/**
 * DTO-bean to persist a schedule task template.<br>
 * This class is only relevant if you want to write your own ScheduleStorage
 * plugin for FirstSpirit.
 */
public class ScheduleTaskTemplateDTO implements Cloneable, Serializable {

    // all fields have to be either serializable or transient
    private static final long serialVersionUID = -187980670848308064L;

    /**
     * Equality and the hash code depend only on this id, so changing it while the object sits in a
     * hash-based collection makes it unfindable there.
     */
    private long _id;
    private ScheduleTaskDTO _task;

    /**
     * Only takes effect for global templates; isPublic ignores it while a project id is set.
     */
    private boolean _public;

    /**
     * -1 marks a global template; any other value is the owning project's id.
     */
    private long _projectId;

    private int _version;

    private boolean _copyAllowed;

    /**
     * Constructor for XML deserialization.
     * SHOULD NEVER BE USED BY DEVELOPERS.
     */
    ScheduleTaskTemplateDTO() {
        // Same defaults as the public constructor, so a deserialized template missing these values
        // starts private and copyable.
        _public = false;
        _copyAllowed = true;
    }

    /**
     * Constructor to create a new template.
     * @param id the unique id of the template.
     * @param task the task wrapped by this template.
     */
    public ScheduleTaskTemplateDTO(final long id, final ScheduleTaskDTO task) {
        _id = id;
        _task = task;
        // New templates start global; call setProjectId to bind one to a project.
        _projectId = -1;
        _public = false;
        _copyAllowed = true;
    }

    /**
     * Creates an importable DTO for this template.
     * @param toImportDTO the dto to use as original
     * @param idContext context with id-mapping from the export.
     * @return the new dto with mapped ids
     */
    public static ScheduleTaskTemplateDTO importDTO(final ScheduleTaskTemplateDTO toImportDTO, final IdContext idContext) {
        // Works on a deep copy with its own task clone, so the exported DTO and its task keep
        // their old ids.
        final ScheduleTaskTemplateDTO newDTO = toImportDTO.clone();
        // The id is always remapped through the context. The project id is remapped only when set,
        // because -1 must stay -1 to keep the template global.
        newDTO._id = idContext.getNewId(newDTO.getId(), true);
        newDTO._projectId = newDTO.getProjectId() != -1 ? idContext.getNewId(newDTO.getProjectId()) : -1;
        // The copied task is unlinked from any template; -1 is the same "none" marker used for the
        // project id. The task must not be null here, or this line throws.
        newDTO._task.setTemplateId(-1);

        return newDTO;
    }

    /**
     * Returns the unique id of this template.
     * @return the id of the template.
     */
    public long getId() {
        return _id;
    }

    /**
     * Sets the unique id of this template.
     * @param id the id of the template.
     */
    final void setId(final long id) {
        _id = id;
    }

    /**
     * Returns the schedule task associated with this template.
     * @return the schedule task of the template.
     */
    public ScheduleTaskDTO getTask() {
        return _task;
    }

    /**
     * Sets the schedule task associated with this template.
     * @param task the new schedule task of this template.
     */
    public void setTask(final ScheduleTaskDTO task) {
        _task = task;
    }

    /**
     * Returns {@code true} if this template is a public template.
     * @return {@code true} if the "public" flag is set for this template
     */
    public boolean isPublic() {
        // A project template is never reported public, even if the flag was set before it was
        // bound to a project.
        return !isProjectTaskTemplate() && _public;
    }

    /**
     * Set "public" flag of template.
     * @param value {@code true} to make the template public
     */
    public void setPublic(final boolean value) {
        _public = value;
    }

    /**
     * Returns {@code true} if a copy of this template is allowed
     * @return {@code true} if the copy-flag is set for this template
     */
    public boolean isCopyAllowed() {
        return _copyAllowed;
    }

    /**
     * Sets the copy flag of this template.
     * @param value {@code true} to set the copy-permission to true.
     */
    public void setCopyAllowed(final boolean value) {
        _copyAllowed = value;
    }

    /**
     * Returns {@code true} if this template belongs to a project.
     *
     * @return {@code true} if this template belongs to a project
     */
    public boolean isProjectTaskTemplate() {
        return _projectId != -1;
    }

    /**
     * Returns the id of the project this template belongs to.<br>
     * Returns -1 if this template is a global template.
     * @return the id of the project this template belongs to, or -1 if
     * it is not a project template.
     */
    public final long getProjectId() {
        return _projectId;
    }

    /**
     * Sets the id of the project this template belongs to.<br>
     * Use -1 to set this template as global template.
     * @param value the id of the project this template belongs to.
     */
    public final void setProjectId(final long value) {
        _projectId = value;
    }

    /**
     * Returns the version of this template.
     * @return the version of the template
     */
    public int getVersion() {
        return _version;
    }

    /**
     * Sets the version of this template.
     * @param value the version of this template.
     */
    public void setVersion(final int value) {
        _version = value;
    }

    /**
     * Shallow copy plus a copy of the task, so editing the clone's task leaves this template's
     * task unchanged. The other fields are primitives and need no copy.
     */
    @Override
    public ScheduleTaskTemplateDTO clone() {
        try {
            final ScheduleTaskTemplateDTO clone = (ScheduleTaskTemplateDTO) super.clone();

            final ScheduleTaskDTO task = getTask();
            if (task != null) {
                clone._task = task.clone();
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            // can never occur
            throw new UnsupportedOperationException("clone", e);
        }
    }

    @Override
    public final int hashCode() {
        // Folds both halves of the 64-bit id into 32 bits, the same way Long.hashCode does. For
        // example, id 2^32 + 5 gives 1 ^ 5 = 4.
        return (int) (_id ^ (_id >>> 32));
    }

    /**
     * Final, and based on the id alone, so two templates with the same id are equal whatever their
     * task or flags.
     */
    @Override
    public final boolean equals(final Object o) {
        return o instanceof ScheduleTaskTemplateDTO && _id == ((ScheduleTaskTemplateDTO) o)._id;
    }

    @Override
    public String toString() {
        // The project part is left out for global templates (-1).
        return super.toString() + "{id=" + _id + ";task=" + _task + (_projectId != -1 ? ";project=" + _projectId + '}' : "}");
    }
}
