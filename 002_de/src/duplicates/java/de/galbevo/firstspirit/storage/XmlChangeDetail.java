/*
 * A change detail of XML type whose stored form is one version byte: save writes it, and the
 * nested loader reads it back, ignores its value and returns a new detail with no other state.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public class XmlChangeDetail extends RevisionChangeDetailImpl
{
	private static final long serialVersionUID = 0L;

	static final RevisionChangePersistenceUtil<XmlChangeDetail> PERSISTENCE_UTIL = new PersistenceUtil();

    public ChangeType getChangeType()
    {
        return ChangeType.XML;
    }

    public void save( final DataOutput outputStream ) throws IOException
    {
        outputStream.write( '1' ); // version
	}

    private static final class PersistenceUtil implements RevisionChangePersistenceUtil<XmlChangeDetail>
    {
        public XmlChangeDetail load( final DataInput input, final Map<Long, BasicElementInfoImpl> entityMap ) throws IOException
        {
            // The byte is read and thrown away so the input moves past exactly what save wrote;
            // the entity map is not used.
            input.readByte(); // version
            return new XmlChangeDetail();
        }
    }
}
