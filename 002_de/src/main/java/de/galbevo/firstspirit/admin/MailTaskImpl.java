/*
 * Exposes a mail task's settings by reading and writing a MailTaskDTO held by the ScheduleTaskImpl
 * base, bound to its owning ScheduleEntryImpl. Each setter first calls checkChangePermission on
 * the entry. It writes to the DTO only when the value differs from what the matching getter
 * returns, then reports this task to the entry through setChanged, so an unchanged value marks
 * nothing as changed. While the entry-allocator flag is on, the address is taken from the schedule
 * entry instead of the DTO.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.server.scheduler.MailTaskDTO;

public class MailTaskImpl extends ScheduleTaskImpl<MailTaskDTO> implements MailTask {
  public MailTaskImpl(final ScheduleEntryImpl scheduleEntry, final MailTaskDTO dto) {
    super(scheduleEntry, dto);
  }

  @Override
  public boolean getUseEntryAllocator() {
    return getDto().getUseEntryAllocator();
  }

  @Override
  public void setUseEntryAllocator(final boolean value) {
    getScheduleEntry().checkChangePermission();
    if (value != getUseEntryAllocator()) {
      getDto().setUseEntryAllocator(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getEmail() {
    if (getUseEntryAllocator()) {
      // With the flag on, the address stored in the DTO is ignored, though it is kept and comes
      // back into effect when the flag is cleared.
      return getScheduleEntry().getEmail();
    } else {
      return getDto().getEmail();
    }
  }

  @Override
  public void setEmail(final String value) {
    getScheduleEntry().checkChangePermission();
    // The comparison uses getEmail, not the DTO value. With the allocator flag on, a value equal
    // to the entry's address is therefore treated as unchanged and is not stored in the DTO. A
    // null value throws NullPointerException here.
    if (!value.equals(getEmail())) {
      getDto().setEmail(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getSubject() {
    return getDto().getSubject();
  }

  @Override
  public void setSubject(final String value) {
    getScheduleEntry().checkChangePermission();
    if (!value.equals(getSubject())) {
      getDto().setSubject(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getText() {
    return getDto().getText();
  }

  @Override
  public void setText(final String value) {
    getScheduleEntry().checkChangePermission();
    if (!value.equals(getText())) {
      getDto().setText(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getAppendLogFiles() {
    return getDto().getAppendLogFiles();
  }

  @Override
  public void setAppendLogFiles(final boolean value) {
    getScheduleEntry().checkChangePermission();
    if (value != getAppendLogFiles()) {
      getDto().setAppendLogFiles(value);
      getScheduleEntry().setChanged(this);
    }
  }
}
