package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.firstspirit.io.ExtendedClientHandler;

/**
 * Client side handler of the user manager calls; user objects travel as {@link UserDTO}s, which need
 * no packing beyond the extended default.
 */
public class UserClientHandler extends ExtendedClientHandler {
}
