package de.galbevo.firstspirit.agency;

import java.time.LocalDate;
import java.util.Date;
import java.util.Optional;

/**
 * An agent to collect user statistics.
 *
 */
public interface UserStatisticsAgent {

	/**
	 * Used as the key to ask a broker for this agent.
	 */
	SpecialistType<UserStatisticsAgent> TYPE = new SpecialistType<UserStatisticsAgent>() {
	};

	/**
	 * Returns the date of the last login of the given user. If the last login date is not available, null is returned.
	 *
	 * @param userId the id of the user requested.
	 * @return a date representing the last login of the user or null if not available.
	 * @deprecated use {@link #getLastLogin(long)} instead
	 */
	@Deprecated
	Date getLastLoginAsDate(long userId);
	
	/**
	 * Returns the date of the last login of the given user. If the last login date is not available, {@code Optional.empty()} is returned.
	 *
	 * @param userId the id of the user requested.
	 * @return a date representing the last login of the user or an empty {@code Optional} if not available.
	 */
	Optional<LocalDate> getLastLogin(long userId);

}
