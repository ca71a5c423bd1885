/*
 * Holds the identity of one changed entity, a schema id plus an Identifier, and looks up a gid for
 * it through a GidProvider on demand. Only temporal identifiers get a gid. The answer is cached in
 * a non-final field, so the provider is asked at most once. Serialization forces that lookup
 * before writing, because the provider field is transient. Equality and hash code rest on the
 * identifier alone.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.firstspirit.event.EntityInfo;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Optional;
import java.util.UUID;

@SuppressWarnings("squid:S2160")
public class EntityInfoImpl implements EntityInfo {

  private static final long serialVersionUID = 1L;

  /**
   * Marker stored in _gid once the provider has answered null, so later calls skip the lookup and
   * report no gid.
   */
  private static final UUID ZERO_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
  private final long _schemaId;
  private final Identifier _identifier;
  private final transient GidProvider _gidProvider;
  private UUID _gid;


  public EntityInfoImpl(final GidProvider gidProvider, final long schemaId, final Identifier identifier) {
    _gidProvider = gidProvider;
    _schemaId = schemaId;
    _identifier = identifier;
  }

  @Override
  public Identifier getIdentifier() {
    return _identifier;
  }

  @Override
  public boolean isTemporal() {
    return _identifier instanceof TemporalIdentifier;
  }

  @Override
  public Optional<UUID> getGid() {
    // A non-temporal identifier always yields empty, and so does an entity already marked as
    // having no gid.
    if (isTemporal() && !ZERO_UUID.equals(_gid)) {
      if (_gid == null) {
        if (_gidProvider != null) {
          _gid = _gidProvider.getCreateGid(_schemaId, _identifier);
        } else {
          // A deserialized instance has no provider, so it gets here only if its gid was neither
          // resolved nor marked before it was written.
          throw new IllegalStateException("GidProvider not initialized!");
        }
      }
      if (_gid == null) {
        _gid = ZERO_UUID;
        return Optional.empty();
      }
      return Optional.of(_gid);
    }
    return Optional.empty();
  }

  @Override
  public String toString() {
    // Keeps the identifier text from the first '{' to the last '}' and inserts the gid after the
    // first comma. For example, "X{id=5,lang=DE}" becomes "{id=5,gid=<gid>,lang=DE}", and the gid
    // is blank when there is none.
    final StringBuilder sb = new StringBuilder(_identifier.toString());
    int i = sb.indexOf("{");
    if (i != -1) {
      sb.delete(0, i);
    }
    i = sb.lastIndexOf("}");
    if (i != -1) {
      sb.delete(i + 1, sb.length());
    }
    i = sb.indexOf(",");
    if (i != -1) {
      sb.insert(i + 1, "gid=" + getGid().map(UUID::toString).orElse("") + ',');
    }
    return sb.toString();
  }

  @Override
  public int hashCode() {
    return _identifier.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof EntityInfo) {
      return _identifier.equals(((EntityInfo) obj).getIdentifier());
    }
    return false;
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    // Resolves the gid first so that it is written with the other fields, since the receiving side
    // has no provider.
    getGid();
    out.defaultWriteObject();
  }
}
