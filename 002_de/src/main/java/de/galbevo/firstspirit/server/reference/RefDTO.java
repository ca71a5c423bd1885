package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.storage.ReferencesChangeDetail;
import de.galbevo.storage.StorageUtil;
import de.galbevo.storage.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * RefDTO describes a reference.
 * <p>
 * RefDTO must be immutable!
 */
public abstract class RefDTO implements Serializable, ReferencesChangeDetail.Reference, Comparable<RefDTO>
{
  private static final long serialVersionUID = 7333397053897002612L;
  private static final byte[] EMPTY = new byte[0];
  /**
   * Marker for a reference that carries no numeric id.
   */
  public static final int NO_ID = -1;
  /**
   * Suffix for release variants of keys, as the release flag on the key getters suggests.
   */
  public static final String RELEASE_EXT = "R$";

  public abstract long getId();

  public abstract long getProjectId(final UserService userService);

  public abstract Type getIncomingKey(boolean release);

  public abstract Type getOutgoingKey(boolean release);

  public abstract Type getTargetRefsKey(boolean release);

  public abstract boolean isRemote();

  public abstract RefDTO getLocalRef();

  public abstract RefDTO importRef(final Dict<Long, Long> idMap);

  public abstract RefDTO getRemoteThis(final long remoteProjectId);

  protected abstract void save(final DataOutput dataOutput) throws IOException;

  @Override
  public final int compareTo(RefDTO o) {
    // Ordering is by sort key first, so references of different subclasses never interleave; ties
    // fall back to _compareTo.
    final int thisKey = getSortKey();
    final int otherKey = o.getSortKey();
    if (thisKey == otherKey) {
      return _compareTo(o);
    }
    // Returns exactly 1 or -1 instead of subtracting, so no int overflow can flip the sign.
    return thisKey > otherKey ? 1 : -1;
  }

  /**
   * Subclasses may refine the tie-break; the default compares ids only.
   */
  protected int _compareTo(RefDTO o) {
    return Objects.compare(getId(), o.getId());
  }

  protected abstract int getSortKey();

  /**
   * Both maps are plain HashMaps with no locking, so registration must finish before any
   * concurrent save or load.
   */
  private static final Map<Class<? extends RefDTO>, Byte> LOADER_TYPES = new HashMap<>();
  private static final Map<Byte, RefDtoLoader<? extends RefDTO>> TYPE_LOADERS = new HashMap<>();

  /**
   * Registers the specified {@link RefDtoLoader} with the given type and class;
   * this method may be called only once for every <code>RefDTO</code>-subclass.
   *
   * @param type      the unique reference-type
   * @param typeClass the <code>RefDTO</code>-subclass to register
   * @param loader    the implementation of {@link RefDtoLoader} for this reference-type
   */
  static <T extends RefDTO> void register(final char type, Class<T> typeClass, final RefDtoLoader<T> loader)
  {
    // The char is narrowed to a byte, so two chars sharing a low byte collide here and are
    // rejected as duplicates.
    if (TYPE_LOADERS.containsKey((byte) type))
      throw new IllegalArgumentException("reference type " + type + " already registered!");

    if (LOADER_TYPES.containsKey(typeClass))
      throw new IllegalArgumentException("reference class " + typeClass + " already registered!");

    // Both maps are updated together so save and load stay inverse to each other.
    TYPE_LOADERS.put((byte) type, loader);
    LOADER_TYPES.put(typeClass, (byte) type);
  }

  /**
   * Writes the given <code>RefDTO</code> to the specified output.
   *
   * @param out the output to write to
   * @param ref the reference to write
   *
   * @throws IOException if unable to store reference
   */
  public static void save(final DataOutput out, final RefDTO ref) throws IOException
  {
    // Lookup is by exact runtime class; an unregistered subclass of a registered class is
    // rejected.
    final Byte type = LOADER_TYPES.get(ref.getClass());
    if (type == null)
      throw new IllegalArgumentException("unsupported reference class: " + ref.getClass());

    // Record layout is type byte, '{', subclass payload, '}'; load reads the same framing in the
    // same order.
    out.writeByte(type);
    out.writeByte('{');
    ref.save(out);
    out.writeByte('}');
  }

  /**
   * Loads a <code>RefDTO</code> from the given input.
   *
   * @param in the input to read from
   *
   * @return the reference loaded from the input
   *
   * @throws IOException if unable to load reference
   */
  static RefDTO load(final DataInput in) throws IOException
  {
    // The type byte must be read first because it selects the loader for the payload.
    final byte type = in.readByte();
    final RefDtoLoader<? extends RefDTO> loader = TYPE_LOADERS.get(type);
    if (loader == null)
      throw new InvalidReferenceFormatException("Unsupported reference type: " + (char) type);

    // Skips the '{' written by save without checking its value.
    in.readByte();
    final RefDTO result = loader.load(in);

    // Skips the closing '}' so the stream is positioned at the next record.
    in.readByte();
    return result;
  }

  /**
   * Creates a storageKey for the given key and the given
   * UidType and uidName.
   *
   * @param innerKey the base key
   * @param uidType  the uidType of the target
   * @param uidName  the uid name of the target
   *
   * @return the same innerKey if uidType and uidName are <code>null</code>,
   * otherwise a new key that contains uidType and uidName
   */
  protected static Type createType(final Type innerKey, final IDProvider.UidType uidType, final String uidName)
  {
    try {
      // With neither uid part given, the base key is reused unchanged.
      if (uidType == null && uidName == null) {
        return innerKey;
      }

      // Extension bytes are the uid type bytes followed by the UTF-8 name; a missing part
      // contributes zero bytes.
      final byte[] uniqueType = uidType != null ? StorageUtil.intToBytes(uidType.getType().getType()) : EMPTY;
      final byte[] uniqueName = uidName != null ? uidName.getBytes("UTF-8") : EMPTY;
      final byte[] extensions = new byte[uniqueType.length + uniqueName.length];
      System.arraycopy(uniqueType, 0, extensions, 0, uniqueType.length);
      System.arraycopy(uniqueName, 0, extensions, uniqueType.length, uniqueName.length);

      return Type.createType(innerKey, extensions);
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by the JVM, so this branch is not expected to run.
      throw new IllegalStateException("unexpected exception!", e);
    }
  }

  // matches this RefDTO with the given <code>RefDTO</code>; defaults to <code>equals</code>
  public boolean matches(RefDTO ref)
  {
    return equals(ref);
  }
}
