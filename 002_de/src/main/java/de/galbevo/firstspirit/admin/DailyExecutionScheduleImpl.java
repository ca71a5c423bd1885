/*
 * Wraps a DailyExecutionScheduleDTO as a daily execution schedule whose next run time and set of
 * week days can be changed through it. Each change first asks the owning schedule entry for
 * permission. It then writes into the DTO and marks the entry changed only when the stored value
 * really differs.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.WeekDay;
import de.galbevo.firstspirit.access.schedule.DailyExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.server.scheduler.DailyExecutionScheduleDTO;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class DailyExecutionScheduleImpl extends ExecutionScheduleImpl<DailyExecutionScheduleDTO> implements DailyExecutionSchedule {

	DailyExecutionScheduleImpl(final DailyExecutionScheduleDTO dto, final ScheduleEntryImpl entry) {
		super(dto, entry);
	}

	@Override
	public void setNextExecutionTime(final Date value) {
		checkChangePermission();
		final Date oldValue = getDto().getNextExecutionTime();
		// Null-safe comparison: a null old value counts as a change only if the new one is
		// non-null, so setting the same time twice, or null over null, leaves the entry unmarked.
		if (oldValue != null ? !oldValue.equals(value) : value != null) {
			getDto().setNextExecutionTime(value);
			setChanged();
		}
	}
	
	@Override
	public Set<WeekDay> getWeekDays() {
		// Returns a fresh live view on each call, backed by the DTO's own set, so changes made
		// through it go straight into the DTO.
		return new WeekDaySet();
	}

	private class WeekDaySet extends AbstractSet<WeekDay> {

		@Override
		public Iterator<WeekDay> iterator() {
			
			final Iterator<WeekDay> it = getDto().getWeekDays().iterator();
			return new Iterator<WeekDay>() {

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public WeekDay next() {
					return it.next(); 
				}

				// Removing through the iterator checks permission before touching the underlying
				// set, then marks the entry changed, because a successful iterator remove always
				// alters the set.
				@Override
				public void remove() {
					checkChangePermission();
					it.remove();
					setChanged();
				}
				
			};
		}

		@Override
		public int size() {
			return getDto().getWeekDays().size();
		}
		
		@Override
		public boolean remove(final Object o) {
			checkChangePermission();
			if (getDto().getWeekDays().remove(o)) {
				setChanged();
				return true;
			}
			return false;
		}
		
        @Override
        public boolean add(final WeekDay weekDay) {
            checkChangePermission();
            if (getDto().getWeekDays().add(weekDay)) {
                setChanged();
                return true;
            }
            return false;
        }
        
        @Override
        public boolean contains(final Object o) {
            return getDto().getWeekDays().contains(o);            
        }

        @Override
        public boolean removeAll(final Collection<?> c) {
            checkChangePermission();
            if (getDto().getWeekDays().removeAll(c)) {
                setChanged();
                return true;
            }
            return false;
        }
	}

	@Override
	public int getType() {
		return ExecutionSchedule.DAILY;
	}

}
