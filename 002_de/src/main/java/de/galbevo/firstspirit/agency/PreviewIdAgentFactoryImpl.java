package de.galbevo.firstspirit.agency;

/**
 * Factory to create instances of {@link PreviewIdAgent}.
 */
public class PreviewIdAgentFactoryImpl implements PreviewIdAgentFactory {
	@Override
	public PreviewIdAgent createPreviewIdAgent(final SpecialistsBroker broker) {
		// Each call creates a new agent bound to the given broker; nothing is cached.
		return new PreviewIdAgentImpl(broker);
	}
}
