/*
 * Edits the web server settings of a deploy target through a WebServerConfigurationDTO that the
 * owning schedule entry shares. Every setter checks change permission on that entry before
 * writing. It writes to the DTO only when the value differs, then calls setChanged on the entry.
 * Strings are compared null-safely, primitives with !=, the start node by its numeric id, and the
 * type by its enum ordinal.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.schedule.WebServerConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.scheduler.WebServerConfigurationDTO;

public class WebServerConfigurationImpl implements WebServerConfiguration
{
  private ScheduleEntryImpl _entry;
  private final WebServerConfigurationDTO _dto;

  WebServerConfigurationImpl(final ScheduleEntryImpl entry, final WebServerConfigurationDTO dto)
  {
    _entry = entry;
    _dto = dto;
  }

  @Override
  public String getPath()
  {
    return getDto().getPath();
  }

  @Override
  public void setPath(final String value)
  {
    getScheduleEntry().checkChangePermission();
    final String oldValue = getPath();
    // Null-safe inequality: null to null is no change, and "a" to null is a change. Only a real
    // change touches the DTO and dirties the entry.
    if (oldValue != null ? !oldValue.equals(value) : value != null)
    {
      getDto().setPath(value);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public String getDirectory1()
  {
    return getDto().getDirectory1();
  }

  @Override
  public void setDirectory1(final String value)
  {
    getScheduleEntry().checkChangePermission();
    final String oldValue = getDirectory1();
    if (oldValue != null ? !oldValue.equals(value) : value != null)
    {
      getDto().setDirectory1(value);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public String getDirectory2()
  {
    return getDto().getDirectory2();
  }

  @Override
  public void setDirectory2(final String value)
  {
    getScheduleEntry().checkChangePermission();
    final String oldValue = getDirectory2();
    if (oldValue != null ? !oldValue.equals(value) : value != null)
    {
      getDto().setDirectory2(value);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public boolean getUseProjectStartpage()
  {
    return getDto().getUseProjectStartpage();
  }

  @Override
  public void setUseProjectStartpage(final boolean value)
  {
    getScheduleEntry().checkChangePermission();
    if (value != getUseProjectStartpage())
    {
      getDto().setUseProjectStartpage(value);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public IDProvider getStartNode()
  {
    final ProjectImpl project = getScheduleEntry().getProject();
    if (project == null)
    {
      // A configuration whose schedule entry has no project cannot resolve its start node, so this
      // fails fast instead of returning null.
      throw new IllegalStateException();
    }
    final UserService userService = project.getUserService();
    final Store store = userService.getStore(Store.Type.SITESTORE, false);
    // The stored id is looked up in the site store. The -1 that setStartNode stores for a null
    // node is passed through unchanged.
    return store.getStoreElement(getDto().getStartNodeId());
  }

  @Override
  public void setStartNode(final IDProvider node)
  {
    getScheduleEntry().checkChangePermission();
    // -1 is the stored marker for "no start node"; it is used when node is null.
    long id = -1;
    if (node != null)
    {
      id = node.getId();
    }

    if (id != getDto().getStartNodeId())
    {
      getDto().setStartNodeId(id);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public boolean getUseCustomAccessFile()
  {
    return getDto().getUseCustomAccessFile();
  }

  @Override
  public void setUseCustomAccessFile(final boolean value)
  {
    getScheduleEntry().checkChangePermission();
    if (value != getUseCustomAccessFile())
    {
      getDto().setUseCustomAccessFile(value);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public String getAccessFileContent()
  {
    return getDto().getAccessFileContent();
  }

  @Override
  public void setAccessFileContent(final String value)
  {
    getScheduleEntry().checkChangePermission();
    final String oldValue = getAccessFileContent();
    if (oldValue != null ? !oldValue.equals(value) : value != null)
    {
      getDto().setAccessFileContent(value);
      getScheduleEntry().setChanged();
    }
  }

  @Override
  public Type getType()
  {
    // The type is kept as an ordinal. An out-of-range stored value throws
    // ArrayIndexOutOfBoundsException, and reordering the Type enum would change the meaning of
    // stored data.
    return Type.values()[getDto().getType()];
  }

  @Override
  public void setType(final WebServerConfiguration.Type type)
  {
    getScheduleEntry().checkChangePermission();
    // type must not be null: a null differs from any current type, so the following ordinal() call
    // would throw NullPointerException.
    if (type != getType())
    {
      getDto().setType(type.ordinal());
      getScheduleEntry().setChanged();
    }
  }

  final WebServerConfigurationDTO getDto()
  {
    return _dto;
  }

  final ScheduleEntryImpl getScheduleEntry()
  {
    return _entry;
  }
}
