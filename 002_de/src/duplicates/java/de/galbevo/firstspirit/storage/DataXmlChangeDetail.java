/*
 * Describes a change to the DATA_XML content of an element and persists it. save writes one
 * leading version byte and then whatever the DataChangeDetailImpl superclass saves. The nested
 * PersistenceUtil, reached through the shared PERSISTENCE_UTIL, reads that byte back before
 * deciding whether the inherited fields follow.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * A change in {@code DATA_XML}
 *
 * @see DataChangeDetail#getXmlContent()
 *
 * @see BinaryChangeDetail
 * @see MetaXmlChangeDetail
 * @see XmlContentChangeDetail
 */
public class DataXmlChangeDetail extends DataChangeDetailImpl
{

  private static final long serialVersionUID = 0x00000000L;


  static final RevisionChangePersistenceUtil<DataXmlChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();


  @Override
  public ChangeType getChangeType()
  {
    return ChangeType.DATA_XML;
  }


  @Override
  public void save(DataOutput out) throws IOException
  {
    // The version byte must come before the superclass data, because load reads it first to decide
    // how much input follows.
    out.writeByte(0x32);
    super.save(out);
  }


  private static final class PersistenceUtil extends DataPersistenceUtil implements RevisionChangePersistenceUtil<DataXmlChangeDetail>
  {

    @Override
    public DataXmlChangeDetail load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException // NOSONAR
    {
      char version = (char)in.readByte();

      DataXmlChangeDetail dataChangeDetail = new DataXmlChangeDetail();
      // A version of '1' returns the new detail without reading any more input, so a stream with
      // that version must hold nothing else for this detail; any other version reads the
      // superclass fields through the inherited load.
      if (version == '1')
      {
        return dataChangeDetail;
      }
      load(in, dataChangeDetail);

      return dataChangeDetail;
    }

  }

}
