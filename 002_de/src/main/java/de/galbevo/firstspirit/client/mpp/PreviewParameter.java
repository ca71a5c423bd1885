package de.galbevo.firstspirit.client.mpp;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.io.HttpSessionAccess;

import java.util.Date;

/**
 * This class represents params on dependencies and time-params.
 */
public interface PreviewParameter {

    /**
     * Name of the session-attribute containing the preview parameters.
     */
    public static final String SESSION_ATTRIBUTE = "$fsmpp";

    /**
     * Returns null when the parameter is not set or no parameters exist at all.
     */
    Object getParameter(String parameter);

    /**
     * Returns null when no time is set.
     */
    Date getTimeParameter();

    public static class Factory {
        public static PreviewParameter from(Object requestOrSession) {
            // Looks the object up under SESSION_ATTRIBUTE in the given request or session, so
            // nothing appears here unless something stored a PreviewParameter there first.
            return FactoryRegistry.getFactory(HttpSessionAccess.class).getAttribute(requestOrSession, SESSION_ATTRIBUTE, PreviewParameter.class);
        }
    }
}
