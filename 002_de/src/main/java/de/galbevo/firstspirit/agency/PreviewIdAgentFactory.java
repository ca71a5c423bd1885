package de.galbevo.firstspirit.agency;

/**
 * Factory to create instances of {@link PreviewIdAgent}.
 */
public interface PreviewIdAgentFactory {

	/**
	 * Creates a new instance of the implementation of the {@link PreviewIdAgent}.
	 * @param broker Backref to the SpecialistsBroker
	 * @return instance of PreviewIdAgent
	 */
	PreviewIdAgent createPreviewIdAgent(final SpecialistsBroker broker);

}
