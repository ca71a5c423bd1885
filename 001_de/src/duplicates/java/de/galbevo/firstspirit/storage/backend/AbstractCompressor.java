/*
 * Decides, for each stored value, whether a compressor should handle it, and leaves compress and
 * uncompress to subclasses. The constructor fills a set of base types that are never compressed,
 * through addNoCompressionTypes, which subclasses may extend before the set is frozen. accept then
 * checks that set and two length thresholds.
 */
package de.galbevo.firstspirit.storage.backend;

import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;
import de.galbevo.storage.backend.Compressor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract superclass for compressors.
 */
public abstract class AbstractCompressor implements Compressor {

  public static final int BUFFER_SIZE = 0x1000; // 4K
  public static final long COMPRESSION_MIN_LENGTH_1 = 80L;
  public static final long COMPRESSION_MIN_LENGTH_2 = 30L;

  /**
   * An override of addNoCompressionTypes runs inside this class's constructor, before the
   * subclass's own fields are set, so it must not depend on them.
   */
  public final Set<Type> _noCompressionTypes;

  AbstractCompressor() {
    final Set<Type> types = new HashSet<Type>();
    addNoCompressionTypes(types);
    _noCompressionTypes = Collections.unmodifiableSet(types);
  }

  void addNoCompressionTypes(final Set<Type> types) {
    types.add(Types.MEDIA_STORE_PICTURE);
    types.add(Types.MEDIA_STORE_FILE);
    types.add(Types.MEDIA_STORE_CACHED_PREVIEW);
    types.add(Types.MEDIA_STORE_CACHED_PICTURE);
  }

  /**
   * Only the base type counts. A 50-byte REVISION_META value passes the second test because 50 >=
   * 30. A 50-byte value of any other type fails both tests. A media store type returns false at
   * any length.
   */
  @Override
  public boolean accept(final Type type, final long length) {
    // get base type
    final Type baseType = type.getBaseType();

    // check for no-compression type
    if (!_noCompressionTypes.contains(baseType)) {
      // check for compression length
      if (length >= COMPRESSION_MIN_LENGTH_1) {
        return true;
      } else if (length >= COMPRESSION_MIN_LENGTH_2 && isLevel2Type(baseType)) {
        return true;
      }
    }

    return false;
  }

  static boolean isLevel2Type(final Type baseType) {
    return Types.REVISION_META.equals(baseType)
        || Types.REVISION_TAGS.equals(baseType)
        || Types.getTypeName(baseType.getType()).endsWith("_CHILDS")
        || Types.getTypeName(baseType.getType()).endsWith("DEFAULTS_XML")
        || Types.getTypeName(baseType.getType()).endsWith("DATA_XML");
  }
}
