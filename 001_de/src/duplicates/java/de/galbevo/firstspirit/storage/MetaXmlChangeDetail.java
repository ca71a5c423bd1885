/*
 * Represents a change to a meta-data XML file. It is saved as a single marker byte, and its nested
 * loader reads that byte back, discards it and returns a new, empty instance.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public class MetaXmlChangeDetail extends DataChangeDetailImpl {

  private static final long       serialVersionUID = 0L;
  static final RevisionChangePersistenceUtil<MetaXmlChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();

  
  public ChangeType getChangeType() {
    return ChangeType.META_DATA_XML;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save(DataOutput out) throws IOException {
    out.write('1');
  }
  
  private static final class PersistenceUtil implements RevisionChangePersistenceUtil<MetaXmlChangeDetail> {
    @Override
    public MetaXmlChangeDetail load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      // Consumes the byte written by save without checking it, which keeps the stream positioned
      // for whatever is read next.
      in.readByte();
      return new MetaXmlChangeDetail();
    }
  }
}
