package de.galbevo.firstspirit.server.reference;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Container object for references.
 *
 * <p>
 * Common references are complete or delta.
 * While in a <b>complete</b> mode only references are passed via {@link #getRefs()} ({@link #getDeletedRefs()}
 * returns an empty array), a <b>delta</b> (or partial) mode provides both added and deleted references respectively.
 * While a <b>complete</b> update operation just replaces all references defined by the specified domain and identifier,
 * a <b>delta</b> update must be applied to the current set of persisted references.
 *
 * </p>
 * <p>
 * Reference objects are immutable.
 *
 */
public class ReferencesDTO implements Serializable {

  private static final long serialVersionUID = 1L;

  static {
    RefDTO.register('C', ContentRefDTO.class, ContentRefDTO.LOADER);
    RefDTO.register('E', ExternalRefDTO.class, ExternalRefDTO.LOADER);
    RefDTO.register('I', IdRefDTO.class, IdRefDTO.LOADER);
    RefDTO.register('N', NameRefDTO.class, NameRefDTO.LOADER);
    RefDTO.register('P', ProjectRefDTO.class, ProjectRefDTO.LOADER);
    RefDTO.register('Q', ProjectContentRefDTO.class, ProjectContentRefDTO.LOADER);
    RefDTO.register('R', RemoteRefDTO.class, RemoteRefDTO.LOADER);
  }

  public static final ReferencesDTO EMPTY_REFERENCES = new ReferencesDTO();
  /**
   * The identity of this instance matters: ReferenceUtil.merge and loadReferences compare against
   * it with ==.
   */
  public static final ReferencesDTO EMPTY_COMPLETE_REFERENCES = new ReferencesDTO(ReferenceUtil.EMPTY_REFDTO_ARRAY);

  private static final RefDTO[] EMPTY = ReferenceUtil.EMPTY_REFDTO_ARRAY;

  private final RefDTO[] _addedRefs;
  private final RefDTO[] _deletedRefs;

  /**
   * Constructor for empty references.
   */
  public ReferencesDTO() {
    _deletedRefs = null;
    _addedRefs = null;
  }

  /**
   * Constructor for complete references.
   *
   * @param allRefs collection of references (must not be <code>null</code>)
   */
  public ReferencesDTO(Collection<RefDTO> allRefs) {
    this(allRefs.toArray(new RefDTO[allRefs.size()]));
  }

  /**
   * Constructor for complete references.
   *
   * @param allRefs array of references (must not be <code>null</code>)
   */
  public ReferencesDTO(RefDTO[] allRefs) {
    this(null, allRefs);
  }

  /**
   * Constructor for deltas.
   *
   * @param deletedRefs deleted references (must not be <code>null</code>)
   * @param addedRefs added references (must not be <code>null</code>)
   */
  public ReferencesDTO(Collection<RefDTO> deletedRefs, Collection<RefDTO> addedRefs) {
    this(deletedRefs.toArray(new RefDTO[deletedRefs.size()]), addedRefs.toArray(new RefDTO[addedRefs.size()]));
  }

  /**
   * Constructor for deltas.
   *
   * @param deletedRefs deleted references (must not be <code>null</code>)
   * @param addedRefs added references (must not be <code>null</code>)
   */
  public ReferencesDTO(RefDTO[] deletedRefs, RefDTO[] addedRefs) {
    _deletedRefs = deletedRefs;
    _addedRefs = addedRefs;
  }

  /**
   * @return array of added {@link RefDTO}
   */
  public RefDTO[] getAddedRefs() {
    return _addedRefs != null ? _addedRefs : EMPTY;
  }

  /**
   * @return array of deleted {@link RefDTO}
   */
  public RefDTO[] getDeletedRefs() {
    return _deletedRefs != null ? _deletedRefs : EMPTY;
  }

  /**
   * Returns all references of a complete set.
   *
   * @return array of {@link RefDTO} of a complete set
   */
  public RefDTO[] getRefs() {
    return getAddedRefs();
  }

  /**
   * Determines whether this instance holds a complete set of references.
   *
   * @return <code>true</code> if these are complete reference
   */
  public boolean isComplete() {
    // State is encoded by nulls: both null means empty, only added set means complete, and both
    // set means delta. A deleted array without an added array fits none of these.
    return _addedRefs != null && _deletedRefs == null;
  }

  /**
   * Determines whether this instance holds incremental changes of references.
   *
   * @return <code>true</code> if these are delta references
   */
  public boolean isDelta() {
    return _addedRefs != null && _deletedRefs != null;
  }

  /**
   * Determines whether this instance describes an empty set of references.
   *
   * @return <code>true</code> if this is an empty set of references
   */
  public boolean isEmpty() {
    return _deletedRefs == null && _addedRefs == null;
  }

  public static ReferencesDTO load(DataInput in) throws IOException {
    final byte type = in.readByte();
    switch(type) {
      case 'C':
        // The separator bytes are read and discarded without being checked; they only have to
        // match what save writes.
        in.readByte(); // {
        final RefDTO[] allRefs = loadRefs(in);
        in.readByte(); // }
        return new ReferencesDTO(allRefs);
      case 'D':
        in.readByte(); // {
        final RefDTO[] delRefs = loadRefs(in);
        // The order is deleted first, then added, matching the delta branch of save.
        in.readByte(); // ,
        final RefDTO[] addRefs = loadRefs(in);
        in.readByte(); // }
        return new ReferencesDTO(delRefs, addRefs);
      case 'E':
        return EMPTY_REFERENCES;
      default:
        throw new InvalidReferenceFormatException("Unknown references type: " + ((char)type) + " (" + type + ')');
    }
  }

  public void save(DataOutput out) throws IOException {
    if (isEmpty()) {
      out.writeByte('E'); // empty
    } else if (isComplete()) {
      out.writeByte('C'); // complete
      out.writeByte('{');
      ReferencesDTO.saveRefs(out, getRefs());
      out.writeByte('}');
    } else {
      out.writeByte('D'); // delta
      out.writeByte('{');
      saveRefs(out, getDeletedRefs());
      out.writeByte(',');
      saveRefs(out, getAddedRefs());
      out.writeByte('}');
    }
  }

  public int size() {
    return sizeOf(_addedRefs) + sizeOf(_deletedRefs);
  }

  private int sizeOf(RefDTO[] refs) {
    return refs != null ? refs.length : 0;
  }

  private static RefDTO[] loadRefs(DataInput in) throws IOException {
    // The count is the number of stored entries. Entries whose loader returns null are dropped, so
    // the result can be shorter than the count.
    final int count = in.readInt();
    in.readByte(); // ,
    final List<RefDTO> refs = new ArrayList<RefDTO>(count);
    for (int i = 0; i < count; i++) {
      final RefDTO refDTO = RefDTO.load(in);
      if (refDTO != null) {
        refs.add(refDTO);
      }
    }
    return refs.toArray(new RefDTO[refs.size()]);
  }

  private static void saveRefs(DataOutput out, RefDTO[] refs) throws IOException {
    // The count excludes null entries, which are not written, so it matches what loadRefs reads.
    int count = 0;
    for (RefDTO ref: refs) {
      if (ref != null) {
        count++;
      }
    }
    out.writeInt(count);
    out.writeByte(',');
    for (RefDTO ref: refs) {
      if (ref != null) {
        RefDTO.save(out, ref);
      }
    }
  }

  @Override
  public int hashCode() {
    // Null and empty arrays hash differently, in line with equals, which tells an empty instance
    // apart from a complete instance with no refs.
    return Arrays.hashCode(_addedRefs) ^ Arrays.hashCode(_deletedRefs);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ReferencesDTO && equals((ReferencesDTO)obj);
  }

  protected boolean equals(ReferencesDTO refs) {
    if (refs.isEmpty()) {
      return isEmpty();
    }
    if (refs.isComplete()) {
      // Arrays are compared by order; use ReferenceUtil.equals for a comparison that ignores
      // order.
      return isComplete() && equals(refs.getRefs(), getRefs());
    }
    if (refs.isDelta()) {
      return isDelta() && equals(refs.getDeletedRefs(), getDeletedRefs()) && equals(refs.getAddedRefs(), getAddedRefs());
    }
    return false;
  }

  private boolean equals(RefDTO[] refs1, RefDTO[] refs2) {
    return Arrays.equals(refs1, refs2);
  }

  @Override
  public String toString() {
    return "ReferencesDTO[" + (isComplete() ? "complete:" + Arrays.toString(getRefs()) :
                               isDelta() ? "delta: +" + Arrays.toString(getAddedRefs()) + " -" + Arrays.toString(getDeletedRefs()) :
                               "empty") + ']';
  }

  public boolean hasReferences() {
    return _addedRefs != null && _addedRefs.length > 0 ||
           _deletedRefs != null && _deletedRefs.length > 0;
  }
}
