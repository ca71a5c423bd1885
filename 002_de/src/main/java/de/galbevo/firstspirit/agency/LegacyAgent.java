package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.UserService;

/**
 * Gives access to the legacy {@link UserService}.
 */
public class LegacyAgent {

	/**
	 * Specialist key for this agent, used with a broker's requireSpecialist like the TYPE
	 * constants of the other agents.
	 */
	public static final SpecialistType<LegacyAgent> TYPE = new SpecialistType<LegacyAgent>() {};

	private final UserService _userService;

	public LegacyAgent(final UserService userService) {
		_userService = userService;
	}

	/**
	 * Returns the user service this agent was created with.
	 */
	public UserService getUserService() {
		return _userService;
	}

}
