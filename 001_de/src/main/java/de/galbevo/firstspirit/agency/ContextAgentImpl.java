/*
 * Answers context questions from two sources: the display language comes from the UIAgent required
 * at construction, and the environment is the single value fixed at construction.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;

import java.util.EnumSet;

public class ContextAgentImpl implements ContextAgent {

    private final UIAgent _uiAgent;
    private final BaseContext.Env _environment;

    ContextAgentImpl(final SpecialistsBroker broker, final BaseContext.Env environment) {
        _uiAgent = broker.requireSpecialist(UIAgent.TYPE);
        _environment = environment;
    }

    @Override
    public Language getLanguage() {
        return _uiAgent.getDisplayLanguage();
    }

    @Override
    public EnumSet<BaseContext.Env> getEnvironment() {
        // Builds a new one-element set on each call, so changing it does not affect the agent; a
        // null environment makes EnumSet.of throw NullPointerException.
        return EnumSet.of(_environment);
    }
}
