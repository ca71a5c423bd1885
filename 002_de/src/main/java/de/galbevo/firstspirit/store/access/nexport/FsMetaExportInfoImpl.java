package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.HashCodeBuilder;

/**
 * ExportInfo for exporting the FirstSpirit metadata file for sync filesystem
 */
public class FsMetaExportInfoImpl extends ExportInfoImpl implements FsMetaExportInfo
{
  /**
   * Constructor for this type of export information
   */
  FsMetaExportInfoImpl()
  {
    // Metadata export always reports UPDATED status.
    super( Type.FS_META, ExportStatus.UPDATED );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return getName() + " {  }";
  }

  @Override
  public String getName()
  {
    return FS_META_EXPORT_INFO_NAME;
  }

  /**
   * Generates a hash code for this object.
   * @return the hash code.
   */
  @Override
  public int hashCode()
  {
    // The hash depends only on the type, matching equals, which treats all instances as equal.
    return new HashCodeBuilder().append( getType() ).append( ".FirstSpirit" ).toHashCode();
  }

  /**
   * Compares this export information with the specified object.
   * All instances of this class are equal.
   *
   * @param obj  specified object.
   * @return <code>true</code> if the objects are equal, else <code>false</code>
   */
  @Override
  public boolean equals( final Object obj )
  {
    // Any two instances are equal, so a set holds at most one metadata export info.
    if(!(obj instanceof FsMetaExportInfoImpl))
    {
      return false;
    }
    return true;
  }
}
