/*
 * Keeps the server's presentation channels and conversion tables in two in-memory lists. On start
 * it loads them from XML files under data/server in the host base directory and adds missing
 * default channels. Each change writes the affected list back to its file unless the manager is
 * memory-only. Presentation channel saves also fire a PRESENTATION_CHANNELS_CHANGED server event.
 * Each list is used as its own lock, and stopping the manager clears both lists without saving.
 */
package de.galbevo.firstspirit.server.templatemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.manager.TemplateManagerProxy;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.event.ServerEventImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TemplateManagerImpl extends AbstractManager implements TemplateManager {
  private static final Class<?> LOGGER = TemplateManagerImpl.class;
  private static final String PRESENTATION_CHANNEL_LIST_FILENAME = "PresentationChannels.xml";
  private static final String CONVERSION_TABLE_LIST_FILENAME = "ConversionTables.xml";

  private final List<PresentationChannelImpl> _presentationChannels = new ArrayList<>();
  private final List<ConversionTableImpl> _conversionTables = new ArrayList<>();
  /**
   * When true, changes are never written to files, but channel change events are still fired.
   */
  private final boolean _memOnly;

  public TemplateManagerImpl() {
    this(false);
  }

  public TemplateManagerImpl(boolean memOnly) {
    _memOnly = memOnly;
  }

  @Override
  public void setPresentationChannel(final PresentationChannelImpl pc) {
    synchronized (_presentationChannels) {
      for (PresentationChannelImpl entry : _presentationChannels) {
        if (entry.getId() == pc.getId()) {
          entry.updateData(pc);
          savePresentationChannels();
          return;
        }
      }
      _presentationChannels.add(pc);
      savePresentationChannels();
    }
  }

  @Override
  public void addPresentationChannel(final PresentationChannelImpl channel) {
    final PresentationChannelImpl pc = new PresentationChannelImpl(
        getHost().getManager(IdManager.class).getNextId());
    pc.updateData(channel);

    synchronized (_presentationChannels) {
      _presentationChannels.add(pc);
      savePresentationChannels();
    }
  }

  @Override
  public PresentationChannelImpl getPresentationChannel(final long id) {
    for (final PresentationChannelImpl channel : _presentationChannels) {
      if (channel.getId() == id) {
        return channel;
      }
    }
    return null;
  }

  @Override
  public PresentationChannelImpl getPresentationChannel(final String name) {
    for (final PresentationChannelImpl channel : _presentationChannels) {
      if (channel.getName().equals(name)) {
        return channel;
      }
    }
    return null;
  }


  @Override
  public List<PresentationChannelImpl> getPresentationChannels() {
    // Returns a copy of the list, but the channel objects in it are the same ones held by the
    // manager.
    return new ArrayList<>(_presentationChannels);
  }

  /**
   * Returns false without deleting when any project's template set still refers to the id. It
   * returns true both after a deletion and when no channel had that id.
   */
  public boolean deletePresentationChannel(final long id) {
    // delete ID only when unused
    final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
    for (final ProjectDTO projectDTO : projectManager.getProjects()) {
      final List<TemplateSetDTO> templateSets = NullSafe.nvl(projectDTO.getTemplateSets(), Collections.<TemplateSetDTO>emptyList());
      for (final TemplateSetDTO templateSet : templateSets) {
        final long channelID = templateSet.getPresentationChannelId();
        if (channelID == id) {
          return false;
        }
      }
    }


    synchronized (_presentationChannels) {
      for (int i = 0; i < _presentationChannels.size(); i++) {
        final PresentationChannelImpl pc = _presentationChannels.get(i);

        if (pc.getId() == id) {
          _presentationChannels.remove(i);
          Logging.logInfo("Deleted presentation channel '" + pc.getName() + "'.", LOGGER);
          savePresentationChannels();

          break;
        }
      }
    }
    return true;
  }


  @Override
  public void startManager() {
    super.startManager();
    try {
      loadPresentationChannels();
      // Defaults are checked after loading so channels already on file are not created again. An
      // IOException aborts the start.
      checkForDefaultChannels();
      loadConversionTables();
    } catch (final IOException e) {
      throw new AbortException(e);
    }
  }

  @Override
  public void stopManager() {
    super.stopManager();
    _presentationChannels.clear();
    _conversionTables.clear();
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return TemplateManagerProxy.class;
  }

  FileHandle getPresentationChannelListFileHandle() throws IOException {
    final FileHandle baseDir = getHost().getBaseDirHandle();
    return baseDir.getChild("data/server/" + PRESENTATION_CHANNEL_LIST_FILENAME);
  }

  /**
   * Load the presentation channels from serialized object file.
   */
  private void loadPresentationChannels() throws IOException {
    synchronized (_presentationChannels) {
      // A null load result causes an empty list to be written. Otherwise the saved channels are
      // appended to the current list.
      final List<PresentationChannelImpl> saved =
          (List<PresentationChannelImpl>)XmlSerializer.load(getPresentationChannelListFileHandle(), true, ClassMapper.getInstance());
      if (saved == null) {
        _presentationChannels.clear();
        savePresentationChannels();
      } else {
        _presentationChannels.addAll(saved);
      }
    }
  }


  private void savePresentationChannels() {
    // The event is fired before and regardless of the file write, so listeners are notified even
    // in memory-only mode or when the write fails.
    getManager(EventManager.class).fireEvent(new ServerEventImpl(ServerEvent.Operation.PRESENTATION_CHANNELS_CHANGED));
    if (!_memOnly) {
      synchronized (_presentationChannels) {
        try {
          final FileHandle fileHandle = getPresentationChannelListFileHandle();
          final List<PresentationChannelImpl> toSave = _presentationChannels;
          XmlSerializer.save(toSave, fileHandle, true);
        } catch (final IOException e) {
          Logging.logError("Error saving presentation channels file - " + e, e, LOGGER);
        }
      }
    }
  }


  private FileHandle getConversionTableListFileHandle() throws IOException {
    final FileHandle baseDir = getHost().getBaseDirHandle();
    return baseDir.getChild("data/server/" + CONVERSION_TABLE_LIST_FILENAME);
  }


  /**
   * Load the conversion tables from serialized object file.
   */
  private void loadConversionTables() throws IOException {
    synchronized (_conversionTables) {
      boolean hasToSave = false;
      final List<ConversionTableImpl> saved = (List<ConversionTableImpl>)XmlSerializer.load(getConversionTableListFileHandle(), true, ClassMapper.getInstance());
      if (saved == null) {
        _conversionTables.clear();
        hasToSave = true;   // write an empty file
      } else {
        for (final ConversionTableImpl conversionTable : saved) {
          final String name = conversionTable.getName();
          // Because && binds tighter than ||, a table is kept if it has a non-blank name or either
          // replacer map is non-empty; for example, a table named "  " with both maps empty is
          // dropped and the file is rewritten.
          if (name != null && name.trim().length() != 0
              || !conversionTable.getCharacterReplacer(true).getMap().isEmpty()
              || !conversionTable.getCharacterReplacer(false).getMap().isEmpty()) {
            _conversionTables.add(conversionTable);
          } else {
            Logging.logInfo("Removing nameless, technical empty conversion table", LOGGER);
            hasToSave = true;
          }
        }
      }
      if (hasToSave) {
        saveConversionTables();
      }
    }
  }


  /**
   * Unlike the channel save, this fires no event.
   */
  private void saveConversionTables() {
    if (!_memOnly) {
      synchronized (_conversionTables) {
        try {
          XmlSerializer.save(_conversionTables, getConversionTableListFileHandle(), true);
        } catch (final IOException e) {
          Logging.logError("Error saving conversion tables file - " + e, e, LOGGER);
        }
      }
    }
  }

  /**
   * Creates HTML, then XML, then JSON channels where missing, taking their ids in that order, and
   * saves once if any were added.
   */
  private void checkForDefaultChannels() {
    boolean needToSave = false;
    synchronized (_presentationChannels) {
      needToSave = createChannelOnDemand("HTML", "html");
      // In memory-only mode without a PDF channel, one id is consumed here, so the ids given to
      // the XML and JSON channels depend on this call.
      if (_memOnly && getPresentationChannel("PDF") == null) {
        getManager(IdManager.class).getNextId(); // reserve id (deliberately ignored)
      }
      needToSave |= createChannelOnDemand("XML", "xml");
      needToSave |= new JsonSystemChannelCreator().assertChannel(_presentationChannels,
          () -> getHost().getManager(IdManager.class).getNextId());
    }
    if (needToSave) {
      savePresentationChannels();
    }
  }

  /**
   * Returns true if it added a channel. It is only called while checkForDefaultChannels holds the
   * channel list lock.
   */
  private boolean createChannelOnDemand(final String name, final String extension) {
    PresentationChannelImpl channel = getPresentationChannel(name);
    if (channel == null) {
      channel = new PresentationChannelImpl(
          getHost().getManager(IdManager.class).getNextId(), 0);
      channel.setName(name);
      channel.setExtension(extension);
      _presentationChannels.add(channel);
      return true;
    }
    return false;
  }


  @Override
  public void setConversionTable(final ConversionTableImpl table) throws CMSException {
    // Building the replacer first makes invalid replace rules throw before the list is changed.
    table.getCharacterReplacer(true);  // check for errors in replace rules

    final boolean mustUpdate;
    synchronized (_conversionTables) {
      // remove uses ConversionTableImpl equality, so mustUpdate is true only when an equal table
      // was already present. The new table is always appended at the end.
      mustUpdate = _conversionTables.remove(table);
      _conversionTables.add(table);
      saveConversionTables();
    }

    final ProjectManager projectManager = (ProjectManager)getHost().getManager("ProjectManager");
    if (mustUpdate) {
      final List<ProjectDTO> projects = projectManager.getProjects();
      projects.addAll(projectManager.getOldProjects());
      boolean saveProject = false;
      final String name = table.getName();
      // Template sets in current and old projects whose table has the same name get the new table,
      // and the projects are saved once if any changed.
      for (final ProjectDTO project : projects) {
        final List<TemplateSetDTO> templateSets = project.getTemplateSets();
        if (templateSets != null) {
          for (final TemplateSetDTO ts : templateSets) {
            if (ts.getConversionTable() != null && name.equals(ts.getConversionTable().getName())) {
              ts.setConversionTable(table);
              saveProject = true;
            }
          }
        }
      }

      if (saveProject) {
        try {
          projectManager.saveProjects();
        } catch (RuntimeException e) {
          Logging.logError("Error writing project", e, LOGGER);
        }
      }
    }
  }

  /**
   * Names are returned in list order and can include null for a nameless table.
   */
  public String[] getConversionTableNames() {
    synchronized (_conversionTables) {
      final int len = _conversionTables.size();
      final String[] result = new String[len];
      for (int i = 0; i < len; i++) {
        final ConversionTable conversionTable = _conversionTables.get(i);
        result[i] = conversionTable.getName();
      }
      return result;
    }
  }

  @Override
  public ConversionTableImpl getConversionTable(final String name) {
    synchronized (_conversionTables) {
      for (final ConversionTableImpl table : _conversionTables) {
        // Objects.equals lets a null name find a table without a name.
        if (Objects.equals(table.getName(), name)) {
          return table;
        }
      }
    }
    return null;
  }

  @Override
  public List<ConversionTableImpl> getConversionTables() {
    synchronized (_conversionTables) {
      return new ArrayList<ConversionTableImpl>(_conversionTables);
    }
  }

  /**
   * Removes only the first table with that name and saves only when one was removed; template sets
   * that use it are not changed.
   */
  @Override
  public void deleteConversionTable(final String name) {
    synchronized (_conversionTables) {
      ConversionTable temp;

      for (int i = 0; i < _conversionTables.size(); i++) {
        temp = _conversionTables.get(i);
        if (Objects.equals(temp.getName(), name)) {
          _conversionTables.remove(i);
          saveConversionTables();
          break;
        }
      }
    }
  }


  @Override
  public String getName() {
    return "TemplateManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return TemplateManager.class;
  }

}
