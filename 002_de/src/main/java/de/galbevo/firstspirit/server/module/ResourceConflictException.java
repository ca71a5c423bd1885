/*
 * A checked exception whose message is built once, in the constructor, from the caller's text plus
 * the name, version, allowed version range and owning module identifier of each resource involved.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;

/**
 * Instances of {@code ResourceConflictException} will be created, if a conflict will be detected among the
 * resources of a component.
 */
public class ResourceConflictException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a {@code ResourceConflictException}.
     *  @param message The message.
     * @param resource The first resource.
     * @param conflicting The second, third, forth, ... resource.
     */
    public ResourceConflictException(final String message,
                                     final ResourceDescriptor resource,
                                     final ResourceDescriptor... conflicting) {
        super(createMessage(message, resource, conflicting));
    }

    /**
     * With message "Conflict", resource a at version 1.0 in m1, and one conflicting resource b
     * with min version 2 in m2, the result is "Conflict for resource 'a:1.0' in module 'm1',
     * conflicting resource is 'b (min: 2)' of module 'm2'!". With no conflicting resources it ends
     * after "'m1'" with "!".
     */
    private static String createMessage(final String message,
                                        final ResourceDescriptor resource,
                                        final ResourceDescriptor... conflicting) {
        final StringBuilder sb = new StringBuilder();

        sb.append(message);

        // First resource info
        sb.append(" for resource ");
        appendResourceInfo(sb, resource);
        sb.append(" in module ");
        appendModuleInfo(sb, resource);

        // Conflicting resource information
        if (conflicting.length == 1) {
            sb.append(", conflicting resource is ");
            appendResourceInfo(sb, conflicting[0]);
            sb.append(" of module ");
            appendModuleInfo(sb, conflicting[0]);
        } else if (conflicting.length > 1) {
            sb.append(", conflicting resources are: ");
            for (int i = 0; i < conflicting.length; i++) {
                // A comma goes between entries but never before the first one.
                if (i > 0) {
                    sb.append(", ");
                }
                appendResourceInfo(sb, conflicting[i]);
                sb.append(" of module ");
                appendModuleInfo(sb, conflicting[i]);
            }
        }

        sb.append('!');

        return sb.toString();
    }

    private static void appendResourceInfo(final StringBuilder sb, final ResourceDescriptor resource) {
        sb.append('\'')
            .append(resource.getName());

        if (resource.getVersion() != null) {
            sb.append(':')
                .append(resource.getVersion());
        }

        final String minVersion = resource.getMinVersion();
        final String maxVersion = resource.getMaxVersion();

        // The separator adds ", " only when both bounds are present, so max 3 alone renders as "
        // (max: 3)" and both bounds render as " (min: 1, max: 3)".
        if (minVersion != null || maxVersion != null) {
            sb.append(" (");

            String separator = "";

            if (minVersion != null) {
                sb.append("min: ").append(minVersion);
                separator = ", ";
            }

            if (maxVersion != null) {
                sb.append(separator)
                    .append("max: ").append(maxVersion);
            }
            sb.append(')');
        }

        sb.append('\'');
    }

    /**
     * The parent identifier is quoted as it is; a null identifier is printed as the text null by
     * StringBuilder.append.
     */
    private static void appendModuleInfo(final StringBuilder sb, final ResourceDescriptor resource) {
        sb.append('\'')
            .append(resource.getParentIdentifier())
            .append('\'');
    }

}
