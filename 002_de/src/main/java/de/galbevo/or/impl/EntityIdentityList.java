/*
 * A query result list of entity identities that is serialized through a replacement object. It
 * writes the query time, the entry count and then the entries in EntityIdentities' format. On
 * reading, it rebuilds an EntityIdentityList and hands that back through readResolve.
 */
package de.galbevo.or.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

class EntityIdentityList extends QueryResultList<EntityIdentity> {

    private static final long serialVersionUID = 1L;

    EntityIdentityList(long queryTime, int capacity) {
        super(queryTime, capacity);
    }

    EntityIdentityList(long queryTime) {
        super(queryTime);
    }

    /**
     * Serialization writes the SerialEntityIdentityList in place of this list.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new SerialEntityIdentityList(this);
    }

    private static class SerialEntityIdentityList implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The field is transient so default serialization skips it, and the custom methods below
         * write its contents instead.
         */
        private transient EntityIdentityList _list;

        SerialEntityIdentityList(EntityIdentityList list) {
            this._list = list;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeLong(_list.getQueryTime());
            int noOfEntries = _list.size();
            // The count must be written before the entries, because EntityIdentities.read needs it
            // and write stores no count of its own.
            out.writeInt(noOfEntries);

            EntityIdentities.write(out, _list);
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            final long queryTime = stream.readLong();
            final int noOfEntries = stream.readInt();
            // The count doubles as the initial capacity, and the read entries are then appended to
            // this list.
            _list = new EntityIdentityList(queryTime, noOfEntries);

            EntityIdentities.read(stream, noOfEntries, _list);
        }

        /**
         * Hands the rebuilt list to the caller in place of this wrapper.
         */
        private Object readResolve () {
            return _list;
        }
    }
}
