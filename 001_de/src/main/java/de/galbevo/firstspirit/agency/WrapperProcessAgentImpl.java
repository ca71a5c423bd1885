package de.galbevo.firstspirit.agency;

/**
 * The name under which the module environments load the server's {@link ProcessAgent} by
 * reflection (it is missing where the service wrapper classes are not available); the same as
 * {@link ProcessAgentImpl}.
 */
public class WrapperProcessAgentImpl extends ProcessAgentImpl {
}
