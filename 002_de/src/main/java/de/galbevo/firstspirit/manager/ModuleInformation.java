package de.galbevo.firstspirit.manager;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Information about a module.
 */
public class ModuleInformation implements Serializable, Comparable<ModuleInformation> {
  /**
   * Version constant for serialization. Must <b>not</b> be changed!
   */
  static final int DATA_VERSION = 2;

  /**
   * Version constant for {@link Serializable java serialization}.
   */
  private static final long serialVersionUID = 2L;

  // Constants for infos keys, must not change!
  private static final String KEY_NAME = "Name";
  private static final String KEY_VERSION = "Version";

  /**
   * A TreeMap keeps the entries sorted by key, so equals and hashCode depend only on the entries
   * and not on the order they were put in.
   */
  private final Map<String, String> _infos = new TreeMap<>();
  /**
   * -1 means "not yet computed". If the map's real hash is -1, it is recomputed on every call,
   * which still gives the right result. The field is transient, so it must be reset after
   * deserialization.
   */
  private transient int _hash = -1;

  /**
   * Private constructor used by deserialization. Don't use! Don't put this call outside!
   */
  @SuppressWarnings("UnusedDeclaration")
  private ModuleInformation() {
  }

  /**
   * Constructs a ModuleInformation using a provided ModuleDescriptor.
   *
   * @param descriptor Module descriptor will be used as information source
   */
  public ModuleInformation(final ModuleDescriptor descriptor) {
    // Delegates to the private constructor so that every instance starts with the same empty map
    // before the name and version are stored.
    this();
    put(KEY_NAME, descriptor.getModuleName());
    put(KEY_VERSION, descriptor.getVersion());
  }

  /**
   * Constructs a new module information from the given name and version.
   *
   * @param name    The name of the module
   * @param version The version
   */
  public ModuleInformation(final String name, final String version) {
    this();
    put(KEY_NAME, name);
    put(KEY_VERSION, version);
  }

  /**
   * Returns value for name from this object.
   *
   * @return the name
   */
  public String getName() {
    return _infos.get(KEY_NAME);
  }

  /**
   * Returns value for version from this object.
   *
   * @return the version
   */
  public String getVersion() {
    return _infos.get(KEY_VERSION);
  }

  /**
   * Returns a hash code value for the object using the hash code value of all information entries.
   *
   * @return A hash code value for this object.
   */
  @Override
  public int hashCode() {
    // Computed lazily on the first call. This is only valid because the map is never changed after
    // construction or reading: put is private and called only while building the instance.
    if (_hash == -1) {
      _hash = _infos.hashCode();
    }
    return _hash;
  }

  /**
   * Compares the given object with this instance for <i>deep</i> equality.<br>
   * This method returns <code>true</code> only if the given object is not <code>null</code> and contains exactly the same information as this object.
   *
   * @param obj The object to be compared for equality.
   * @return <code>true</code> if and only if the object is not <code>null</code> and the given object and this object contain the same information.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;

    if (obj instanceof ModuleInformation) {
      ModuleInformation mi = (ModuleInformation) obj;
      // Equality compares all entries, not just name and version, so entries read from format 2
      // also count.
      result = _infos.equals(mi.getInfos());
    }

    return result;
  }

  /**
   * Compares two objects by their names.
   *
   * @param info the module information to compare with
   * @return integer value for comparison
   */
  @Override
  public int compareTo(ModuleInformation info) {
    // Orders by name only. Two instances with equal names but different versions compare as 0
    // while equals returns false, so a sorted set would keep only one of them.
    return StringUtil.compare(getName(), info.getName());
  }

  /**
   * Returns the infos from this object that are encapsulated.
   *
   * @return the infos
   */
  private Map<String, String> getInfos() {
    return _infos;
  }

  /**
   * Inserts a new key:value pair into the module information.
   *
   * @param key   the key
   * @param value the value
   */
  private void put(final String key, final String value) {
    _infos.put(key, value);
  }

  /**
   * Resets the calculated hash after deserialization.
   *
   * @param in the stream to read from
   * @throws IOException            if reading fails
   * @throws ClassNotFoundException if this class can't be found for deserialization
   */
  @SuppressWarnings("UnusedDeclaration")
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    // reset fields
    in.defaultReadObject();

    // After defaultReadObject the transient hash is 0, not -1. Without this reset, hashCode would
    // return 0 instead of computing the hash.
    _hash = -1;
  }


  // ------------------------------------------------------------------------------
  // read / write operations
  // ------------------------------------------------------------------------------

  /**
   * Reads infos from data input in the versioned format.
   *
   * @param dataInput as data source
   * @return a new ModuleInformation
   * @throws IOException if data reading fails
   */
  static ModuleInformation read(final DataInput dataInput) throws IOException {
    final ModuleInformation info;

    // read version
    final int version = dataInput.readUnsignedShort();

    // The leading unsigned short selects the layout, so existing version 1 data stays readable
    // alongside version 2.
    switch (version) {
      case 1:
        // name and version in contiguous order
        final String oldName = dataInput.readUTF();
        final String oldVersion = dataInput.readUTF();
        // Version 1 data holds exactly two strings. They are stored under the same Name and
        // Version keys as the newer format, so instances from either format can be equal.
        info = new ModuleInformation(oldName, oldVersion);
        break;
      case 2:
        // genuine key-value enumeration
        info = new ModuleInformation();

        // The format is an int count followed by that many UTF key/value pairs. A count of zero or
        // less yields an empty instance. If a key appears twice, the later value replaces the
        // earlier one.
        final int infoCount = dataInput.readInt();
        for (int i = 0; i < infoCount; ++i) {
          final String key = dataInput.readUTF();
          final String value = dataInput.readUTF();
          info.put(key, value);
        }
        break;
      default:
        // Any other version number is rejected before anything else is read, so the stream is not
        // consumed further.
        throw new IOException("Unknown data format version: " + version);
    }


    return info;
  }

}
