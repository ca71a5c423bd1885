package de.galbevo.firstspirit.agency;

/**
 * Receives the specialists broker to use.
 */
public interface SpecialistsEmployer
{
	/**
	 * Supplies the broker through which later specialist requests are made.
	 */
	void setSpecialistsBroker(SpecialistsBroker _broker);
}
