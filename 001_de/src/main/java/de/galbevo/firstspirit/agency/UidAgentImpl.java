package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;

/**
 * Default implementation of {@link UidAgent}.
 */
public class UidAgentImpl implements UidAgent {

    private final Connection _connection;

    /**
     * Constructs a new {@code UidAgentImpl} from the given connection.
     *
     * @param connection the underlying connection
     */
    public UidAgentImpl(final Connection connection) {
        // The connection is kept and queried on every call, so no server configuration is cached
        // in this agent.
        _connection = connection;
    }

    @Override
    public CharacterReplacer getCharacterReplacer(final boolean quote) {
        // The quote flag is passed through unchanged. The replacer always comes from the server's
        // current UID conversion table.
        return _connection.getServerConfiguration().getUidConversionTable().getCharacterReplacer(quote);
    }
}
