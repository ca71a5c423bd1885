/*
 * An allowed node that names a subset of its parent template's bodies, together with a referenced
 * master template. The body names are kept as a comma-separated "enabled" attribute.
 * getAllowedBodies resolves those names against the parent TemplateImpl and caches an unmodifiable
 * list, while the add and remove methods update that cache and the attribute together. The
 * referenced template is resolved lazily from the "templateid" attribute and is exposed only when
 * it is a section or content template. On import, adjustAttributes rewrites that id or removes the
 * node from its parent when no target template can be found.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class represents an allowed node in the tree.
 */
public final class AllowedImpl extends BasicStoreElement implements Allowed, ZipExportHook {

  public final static String ATTRIBUTE_TEMPLATE_ID = "templateid";

  /**
   * Cached template lookup. It is filled by getTemplate or adjustAttributes and cleared by
   * updateNode.
   */
  private MasterTemplate _template;

  public static final String TAG_NAME = "ALLOWED";

  private final static String ATTRIBUTE_ENABLED = "enabled";

  /**
   * Cached resolved bodies, where null means recompute. setBodyNames and updateNode clear it; the
   * add and remove methods replace it.
   */
  private List<TemplateBody> _allowedList;

  public AllowedImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    super(store, parent, attributes);
  }

  @Override
  public String getTagName() {
    return TAG_NAME;
  }

  public List<String> getBodyNames() {
    String enabled = getAttribute(ATTRIBUTE_ENABLED);
    if (enabled != null && enabled.length() > 0) {
      // String.split drops trailing empty strings, so "a,b," gives [a, b] and "," gives an empty
      // array, which returns the empty list. The list from Arrays.asList has a fixed size.
      String[] bodyNames = enabled.split(",");
      if (bodyNames.length > 0) {
        return Arrays.asList(bodyNames);
      }
    }
    return Collections.emptyList();
  }

  public void setBodyNames(final List<String> names) {
    // The cache is dropped because the attribute is about to change.
    _allowedList = null;

    StringBuilder sb = new StringBuilder();
    // An empty names list writes "", which hasAllowedBodies treats as having no bodies.
    for (String name : names) {
      if (sb.length() > 0) {
        sb.append(',');
      }

      sb.append(name);
    }

    setAttribute(ATTRIBUTE_ENABLED, sb.toString());
  }

  @Override
  public List<TemplateBody> getAllowedBodies() {
    if (_allowedList == null) {
      List<TemplateBody> allowedList = new ArrayList<TemplateBody>();

      String enabled = getAttribute(ATTRIBUTE_ENABLED);

      if (enabled != null && enabled.length() > 0) {
        String[] bodyNames = enabled.split(",");
        if (bodyNames.length > 0) {
          // The parent must be a TemplateImpl, or the cast throws ClassCastException.
          final List<? extends TemplateBody> definedTemplateBodies = ((TemplateImpl) getParent()).getBodies();

          // The result keeps the attribute's order. Names with no matching body are dropped, and
          // the first body with a matching name wins.
          for (String bodyName : bodyNames) {

            for (TemplateBody templateBody : definedTemplateBodies) {
              if (templateBody.getName().equals(bodyName)) {
                allowedList.add(templateBody);
                break;
              }
            }
          }
        }
      }

      _allowedList = Collections.unmodifiableList(allowedList);
    }

    return _allowedList;
  }

  @Override
  public void addAllowedBody(final TemplateBody templateBody) {
    // Does nothing for null or for a body already present, judged by equals. Otherwise both the
    // cache and the attribute are rewritten.
    if (templateBody != null && !getAllowedBodies().contains(templateBody)) {
      List<TemplateBody> allowed = new ArrayList<TemplateBody>(getAllowedBodies());
      allowed.add(templateBody);
      _allowedList = Collections.unmodifiableList(allowed);
      _setAllowedAttribute(allowed);
    }
  }

  private void _setAllowedAttribute(final List<TemplateBody> allowed) {
    final StringBuilder buf = new StringBuilder();
    // Joins the names with commas; for example, bodies named a and b give "a,b".
    for (Iterator<TemplateBody> iterator = allowed.iterator(); iterator.hasNext(); ) {
      TemplateBody body = iterator.next();
      buf.append(body.getName());
      if (iterator.hasNext()) {
        buf.append(',');
      }
    }
    setAttribute(ATTRIBUTE_ENABLED, buf.toString());
  }

  @Override
  public void removeAllowedBody(final TemplateBody templateBody) {
    if (templateBody != null && getAllowedBodies().contains(templateBody)) {
      List<TemplateBody> allowed = new ArrayList<TemplateBody>(getAllowedBodies());
      allowed.remove(templateBody);
      _allowedList = Collections.unmodifiableList(allowed);
      _setAllowedAttribute(allowed);
    }
  }

  boolean hasAllowedBodies() {
    String enabled = getAttribute(ATTRIBUTE_ENABLED);
    return enabled != null && enabled.length() > 0;
  }

  @Override
  public MasterTemplate getTemplate() {
    if (_template == null) {
      // The lookup result is cached even when it is not of an allowed type. Such a template then
      // yields null on every call until the cache is cleared.
      _template = ((TemplateStoreRoot) getStore()).getTemplateById(getTemplateId());
    }
    return _template != null && (_template.getType() == Template.SECTION_TEMPLATE || _template.getType() == Template.CONTENT_TEMPLATE) ? _template : null;
  }

  long getTemplateId() {
    // The attribute must be present and numeric, or Long.parseLong throws NumberFormatException.
    return Long.parseLong(getAttribute(ATTRIBUTE_TEMPLATE_ID));
  }

  @Override
  public String getName() {
    final Template template = getTemplate();
    // The template's parent and name are read under privileged access, which the finally block
    // returns. When there is no template or the template has no parent, the element's own name is
    // used.
    requestPrivilegedAccess();
    try {
      if (template != null && template.getParent() != null) {
        return template.getName();
      }
    } finally {
      returnPrivilegedAccess();
    }
    return super.getName();
  }

  @Override
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) {
    Map<String, String> infoMap = entry.getInfoMap();
    ExportUtil.exportStoreElement(infoMap, this);
  }

  @Override
  public void importData(ZipExportFileEntry entry, ZipFile zipFile) {
    // nothing to do
  }

  public void adjustAttributes(final ImportIdMap idMap, final Map<String, String> infoMap, final StoreElement targetRootParent) throws IOException {

    String importTemplateUid = null;
    IDProvider.UidType importTemplateUidType = null;
    String templateId = getAttribute(ATTRIBUTE_TEMPLATE_ID);

    if (templateId != null) {
      // The keys are built from the exported id; for example, templateid 42 reads
      // "templateName_42" and "templateUidType_42".
      importTemplateUid = infoMap.get("templateName_" + templateId);
      String uidType = infoMap.get("templateUidType_" + templateId);
      if (uidType != null) {
        importTemplateUidType = IDProvider.UidType.valueOf(uidType);
      }
    }

    final long oldId = getTemplateId();

    Set<Long> templatesInExportFile = new HashSet<Long>();
    // Comma-separated ids with whitespace trimmed, so "3, 7" gives {3, 7}. A non-numeric token
    // throws NumberFormatException.
    String templateIds = infoMap.get("TemplateIds");
    if (templateIds != null && !templateIds.isEmpty()) {
      StringTokenizer st=new StringTokenizer(templateIds,",");
      while(st.hasMoreTokens()){
        templatesInExportFile.add(new Long(st.nextToken().trim()));
      }
    }

    boolean remove = false;

    // Tried in order: an existing id mapping, then a template that is part of this export (which
    // is registered before mapping), then a uid lookup in the target store. If none of these
    // applies, the node is removed.
    if (idMap.containsOldProjectId(oldId)) {
      final long newId = idMap.getNewProjectId(oldId);
      setAttribute(ATTRIBUTE_TEMPLATE_ID, Long.toString(newId));
    } else if (templatesInExportFile.contains(oldId)) {
      // the referenced template is part of the same export
      idMap.addOldProjectId(oldId);
      final long newId = idMap.getNewProjectId(oldId);
      setAttribute(ATTRIBUTE_TEMPLATE_ID, Long.toString(newId));
    } else if (importTemplateUid != null) {
        final TemplateStoreRoot ts = (TemplateStoreRoot) targetRootParent.getStore();
        if (importTemplateUidType == null) {
          // Without a uid type, the uid is looked up among the section templates only.
          _template = ts.getSectionTemplates().getTemplate(importTemplateUid);
        } else {
          IDProvider element = ts.getStoreElement(importTemplateUid, importTemplateUidType);
          _template = element instanceof MasterTemplate ? (MasterTemplate) element : null;
        }
        if (_template != null &&
            ((_template.getType() == Template.SECTION_TEMPLATE) || (_template.getType() == Template.CONTENT_TEMPLATE))) {
          setAttribute(ATTRIBUTE_TEMPLATE_ID, Long.toString(_template.getTemplateId()));
        } else {
          remove = true;
        }
    } else {
      remove = true;
    }

    if (remove) {
      // remove tree
      final StoreElement oldParent = getParent();
      if (oldParent != null) {
        oldParent.removeChild(this);
      }
    }
  }

	@Override
	public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) {
		// nothing to do
	}

  @Override
  public void delete() {
    final StoreElement parent = getParent();
    if (parent != null) {
      parent.removeChild(this);
      // The cache is removed only when a parent exists, but the parent link is cleared in every
      // case.
      getStore().removeStoreElementFromCache(this);
    }
    clearParent();
  }

  /**
   * Takes the other node's attributes and drops every cache, so the name list, bodies and template
   * are all resolved again on the next read.
   */
  void updateNode(final AllowedImpl newAllowed) {
    updateAttributes(newAllowed);
    clearCachedAttributes();
    _allowedList = null;
    _template = null;
  }

}
