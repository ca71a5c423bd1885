/*
 * Writes and reads the entries of an EntityIdentityList in two parts: all identifiers as one batch
 * through IdentifierImpl, then one gid per entry in the same order. The reader pairs gids with
 * identifiers by position and needs the entry count from the caller.
 */
package de.galbevo.or.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EntityIdentities {

    public static void write(final ObjectOutputStream stream, final EntityIdentityList list) throws IOException {
        // An empty list writes nothing at all. The reader matches this by returning when the count
        // is zero.
        if (list.isEmpty()) return;

        final List<IdentifierImpl> identifiers = new ArrayList<IdentifierImpl>(list.size());
        final List<UUID> gids = new ArrayList<UUID>(list.size());
        for (final EntityIdentity entityIdentity : list) {
            identifiers.add(entityIdentity.identifier);
            gids.add(entityIdentity.gid);
        }

        IdentifierImpl.writeIds(stream, identifiers);

        for (final UUID gid : gids) {
            // Gids follow the identifier batch in list order, which is the order read() relies on
            // to pair them.
            stream.writeObject(gid);
        }
    }

    public static void read(final ObjectInputStream stream, final int noOfEntries, final EntityIdentityList list) throws IOException, ClassNotFoundException {
        if (noOfEntries == 0) return;

        final List<IdentifierImpl> identifiers = new ArrayList<IdentifierImpl>();
        IdentifierImpl.readIds(stream, noOfEntries, identifiers);

        for (final IdentifierImpl identifier : identifiers) {
            final EntityIdentity identity = new EntityIdentity();
            // The next gid on the stream belongs to this identifier, because both parts were
            // written in the same order.
            identity.gid = (UUID) stream.readObject();
            identity.identifier = identifier;

            list.add(identity);
        }
    }
}
