/*
 * Keeps a format template's display settings in a single style child node and its output for each
 * template set in channel children. Most getters and setters only pass through to that style node,
 * which _getStyleNode creates with defaults when it is missing. The UID is also the format tag, so
 * setUid rewrites the style node's tag to keep the two equal. After import, adjustAttributes binds
 * each channel to a template set of the current project, drops channels it cannot bind, and then
 * prunes duplicate style nodes and channels.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.tools.Objects;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel;
import de.galbevo.firstspirit.access.store.templatestore.Style;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FormatTemplateImpl extends DefaultStoreElement
  implements FormatTemplate, ZipExportHook
{
  /**
   * Attribute key that holds the UID; getUidAttribute returns it.
   */
  public final static String ATTRIBUTE_UID   = "name";

  FormatTemplateImpl(Store store, StoreElement parent, Map<String, String> attributes)
  {
    super(store, (DefaultStoreElement)parent, attributes);
  }

  public String getTagName()
  {
    return "FORMATTEMPLATE";
  }

  public String getName()
  {
    return getUid();
  }


  /**
   * The style node's tag must follow the UID. Going through _getStyleNode may first create the
   * style node.
   */
  public void setUid(String value)
  {
    super.setUid(value);
    _getStyleNode().setTag(value);
  }

  public boolean hasUid()
  {
    return true;
  }

  public String getUidAttribute()
  {
    return ATTRIBUTE_UID;
  }

  public IDProvider.UidType getUidType()
  {
    return UID_TYPE;
  }


  public Style getStyleNode()
  {
    return _getStyleNode();
  }

  /**
   * Returns the first StyleImpl child. If there is none, it builds one with this element as
   * parent, view "marked", align "left", non-system, and the UID as tag. Creation runs under
   * privileged access, and the finally block returns that access even when a setter throws. Every
   * style getter and setter comes through here, so even a read such as isSystem can trigger
   * creation.
   */
  private StyleImpl _getStyleNode()
  {
    StyleImpl style = getChildren(StyleImpl.class).getFirst();
    if (style == null) {
      requestPrivilegedAccess();
      try {
        style = new StyleImpl(getStore(), this);
        style.setView("marked");
        style.setAlign("left");
        style.setSystem(false);
        style.setTag(getUid());
      }
      finally
      {
        returnPrivilegedAccess();
      }
    }
    return style;
  }


  public boolean isSystem()
  {
    return _getStyleNode().getSystem();
  }

  public void setSystem(boolean value)
  {
    _getStyleNode().setSystem(value);
  }


  public boolean isQuote()
  {
    return _getStyleNode().getQuote();
  }

  public void setQuote(boolean value)
  {
    _getStyleNode().setQuote(value);
  }


  public boolean isCdata()
  {
    return _getStyleNode().getCdata();
  }

  public void setCdata(boolean value)
  {
    _getStyleNode().setCdata(value);
  }


  /**
   * Format tag and UID are one value. setFormatTag goes through setUid so the style node's tag
   * changes with it.
   */
  public String getFormatTag()
  {
    return getUid();
  }

  public void setFormatTag(String tag)
  {
    setUid(tag);
  }


  public String getView()
  {
    return _getStyleNode().getView();
  }

  public void setView(String value)
  {
    _getStyleNode().setView(value);
  }


  public boolean isVisible()
  {
    return _getStyleNode().getVisible();
  }

  public void setVisible(boolean visible)
  {
    _getStyleNode().setVisible(visible);
  }


  public Map<String, String> getStyleAttributes()
  {
    return _getStyleNode().getAttributeValues();
  }

  public void setStyleAttributes(Map<String, String> attributes)
  {
    _getStyleNode().setAttributeValues(attributes);
  }


  public FormatTemplateChannel getChannel(TemplateSet templateSet)
  {
    return _getStyleNode().getChannel(templateSet);
  }


  /**
   * System templates are left out of export.
   */
  public boolean isExportSupported()
  {
    return !isSystem();
  }

  public void exportData(final ZipExportFileEntry entry, ZipOutputStream zipOut)
    throws IOException
  {
    // Only the entry's info map is filled. No bytes are written to zipOut.
    ExportUtil.exportStoreElement(entry.getInfoMap(), this);
  }

  public void importData(ZipExportFileEntry entry, ZipFile zipFile)
    throws IOException
  {
  }


  /**
   * Rebinds every channel to a set of the current project, using infoMap keys
   * "TemplateSetChannel_<set name>" that map to a presentation channel name. A channel keeps its
   * old set, looked up by id and then by name, only if that set's presentation channel still
   * matches. Otherwise it takes the first set with that channel name that no channel has claimed
   * yet, or it is removed. Example: a channel for set "html" with infoMap value "HTML" stays on
   * "html" if its channel is "HTML". If not, it moves to the first unclaimed set whose channel is
   * "HTML".
   */
  public void adjustAttributes(Map<String, String> infoMap) throws IOException
  {
    final List<TemplateSet> sets = getProject().getTemplateSets();
    Set<TemplateSet> mappedSets = new HashSet<TemplateSet>();
    Set<FormatTemplateChannelImpl> unmapped = new HashSet<FormatTemplateChannelImpl>();
    // Lookup tables by id and by UID. Two sets with the same key leave only the later one.
    Map<Long, TemplateSet> setById = new HashMap<Long, TemplateSet>();
    Map<String, TemplateSet> setByName = new HashMap<String, TemplateSet>();

    for(TemplateSet set : sets) {
      setById.put(set.getId(), set);
      setByName.put(set.getUid(), set);
    }
    // sammle verfügbare Zuweisungen
    for(FormatTemplateChannelImpl channel : getChildren(FormatTemplateChannelImpl.class, true)){
      long oldSetId = channel.getTemplateSetId();
      String oldSetName = channel.getTemplateSetName();
      String oldChannelName = infoMap.get("TemplateSetChannel_" + oldSetName);

      TemplateSet set = null;
      // An id of -1 means no stored set id, so only the name lookup is used.
      if(oldSetId != -1) {
        set = setById.get(oldSetId);
      }
      // Falls back to the name when the id is unknown in this project.
      if(set == null) {
        set = setByName.get(oldSetName);
      }
      // A channel with no infoMap entry also goes to the second pass.
      if(set != null && oldChannelName != null) {
        if(oldChannelName.equals(set.getPresentationChannelName())) {
          channel.setTemplateSet(set);
          // Claimed sets are skipped when the second pass looks for a free set.
          mappedSets.add(set);
        }else {
          unmapped.add(channel);
        }
      }else {
        unmapped.add(channel);
      }
    }
    // unterschiede erkannt
    for(FormatTemplateChannelImpl channel : unmapped) {
      String oldSetName = channel.getTemplateSetName();
      String oldChannelName = infoMap.get("TemplateSetChannel_" + oldSetName);

      boolean mapped = false;
      // First fit in project order. Objects.equal also matches when both channel names are null.
      for(TemplateSet ts : sets) {
        if(Objects.equal(ts.getPresentationChannelName(), oldChannelName) && !mappedSets.contains(ts)) {
          channel.setTemplateSet(ts);
          mappedSets.add(ts);
          mapped = true;
          break;
        }
      }
      if(!mapped) {
        // A channel that finds no free set with the same channel name is removed from its parent.
        channel.getParent().removeChild(channel);
      }
    }
    // create render node
    _getStyleNode().getRenderNode();

    if(TsFeatures.TS_204906.isEnabled()) {
      removeDuplicateStyleNodes();
    }

    // Runs after remapping, because two channels may now point at the same set.
    removeDuplicateChannels();
  }

  /**
   * Keeps only the last StyleImpl child: each style is removed once a later one is seen. Example:
   * with styles A, B, C, both A and B are removed and C remains.
   */
  public void removeDuplicateStyleNodes()
  {
    requestPrivilegedAccess(Permission.CAN_CHANGE);
    try {
      StyleImpl style = null;
      for(StyleImpl s : getChildren(StyleImpl.class)) {
        if(style != null) {
          removeFromParent(style);
        }
        style = s;
      }
    }
    finally { returnPrivilegedAccess(Permission.CAN_CHANGE); }
  }

  /**
   * Keeps the first channel for each template set in child order and removes later ones. Channels
   * whose set is null form one group too, since HashSet accepts null.
   */
  public void removeDuplicateChannels()
  {
    requestPrivilegedAccess(Permission.CAN_CHANGE);
    try {
      Set<TemplateSet> sets = new HashSet<TemplateSet>();
      for(FormatTemplateChannel channel : getChildren(FormatTemplateChannel.class, true)) {
        TemplateSet set = channel.getTemplateSet();

        if(sets.contains(set)) {
          removeFromParent(channel);
        }else {
          sets.add(set);
        }
      }
    }
    finally { returnPrivilegedAccess(Permission.CAN_CHANGE); }
  }

  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile)
    throws IOException
  {
  }

  /**
   * Source and template document are read from, or written to, the channel that the style node
   * returns for the given set.
   */
  public void setChannelSource(TemplateSet templateSet, String source)
  {
    getChannel(templateSet).setContent(source);
  }

  public String getChannelSource(TemplateSet templateSet)
  {
    return getChannel(templateSet).getContent();
  }


  public TemplateDocument getTemplateDocument(TemplateSet templateSet)
  {
    return getChannel(templateSet).getTemplateDocument();
  }

  /**
   * Looks up the format templates root in the template store obtained from the user service.
   */
  public IDProvider getSubRootInStore(UserService us, boolean release)
  {
    TemplateStoreRoot ts = (TemplateStoreRoot)us.getStore(Store.Type.TEMPLATESTORE, false);
    return ts.getFormatTemplates();
  }

  /**
   * Saves this element's external attributes first, then each channel's, all in the same revision.
   */
  public void saveExternalAttributes(Revision revision) throws IOException
  {
    super.saveExternalAttributes(revision);

    for (FormatTemplateChannelImpl channel : getChildren(FormatTemplateChannelImpl.class, true)) {
      channel.saveExternalAttributes(revision);
    }
  }

  /**
   * Merges a reloaded child list. If an old style node exists, any new style with the same tag is
   * copied into the old instance, and the old instance takes that slot, keeping its identity. All
   * other new children pass through unchanged. Only the first old style is compared.
   */
  protected void updateSimpleChilds(List<AbstractStoreElement> oldChilds, List<AbstractStoreElement> newChilds)
  {
    StyleImpl oldStyle = null;

    for (AbstractStoreElement oldChild : oldChilds) {
      if (oldChild instanceof StyleImpl) {
        oldStyle = (StyleImpl)oldChild;
        break;
      }
    }
    List<AbstractStoreElement> updatedChilds = new ArrayList<AbstractStoreElement>(newChilds.size());
    if (oldStyle != null) {
      for (AbstractStoreElement newChild : newChilds) {
        if ((newChild instanceof StyleImpl)) {
          StyleImpl newStyle = (StyleImpl)newChild;
          // A new style with a different tag stays as a separate new child.
          if (newStyle.getTag().equals(oldStyle.getTag())) {
            oldStyle.updateNode(newStyle);
            updatedChilds.add(oldStyle);
            continue;
          }
        }
        updatedChilds.add(newChild);
      }
    }
    else {
      updatedChilds.addAll(newChilds);
    }
    super.updateSimpleChilds(oldChilds, updatedChilds);
  }

  public Set<ReferenceEntry> getReferences()
  {
    // The inherited references are extended with those that TemplateUtil finds in this template.
    Set<ReferenceEntry> result = super.getReferences();
    result.addAll(TemplateUtil.getTemplateReferences(this));
    return result;
  }

  /**
   * Does nothing for an element without a parent.
   */
  private static void removeFromParent(StoreElement element) {
    StoreElement parent = element.getParent();
    if(parent != null) {
      parent.removeChild(element);
    }

  }
}
