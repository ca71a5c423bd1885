/*
 * Describes a change to an element's META_DATA_XML and persists it as a single marker byte with no
 * further data. save writes only that byte, without any superclass data. PersistenceUtil reads and
 * discards one byte before returning a new detail.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * A change in {@code DATA_META}
 *
 * @see DataChangeDetail#getXmlContent()
 *
 * @see BinaryChangeDetail
 * @see DataXmlChangeDetail
 * @see XmlContentChangeDetail
 */
public class MetaXmlChangeDetail extends DataChangeDetailImpl
{

  private static final long serialVersionUID = 0x00000000L;


  static final RevisionChangePersistenceUtil<MetaXmlChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();


  @Override
  public ChangeType getChangeType()
  {
    return ChangeType.META_DATA_XML;
  }


  @Override
  public void save(DataOutput out) throws IOException
  {
    // write(int) stores only the low eight bits, a single byte, which is all that load consumes;
    // any data added here would need a matching read in load.
    out.write(0x31);
  }


  private static final class PersistenceUtil implements RevisionChangePersistenceUtil<MetaXmlChangeDetail>
  {

    @Override
    public MetaXmlChangeDetail load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException // NOSONAR
    {
      in.readByte();

      return new MetaXmlChangeDetail();
    }

  }

}
