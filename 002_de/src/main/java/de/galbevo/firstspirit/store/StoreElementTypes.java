/*
 * Keeps a two-way lookup between StoreElementType values and the store element classes that stand
 * for them, filled once by the static initializer. Entries are ordered so that each class sits
 * ahead of its registered supertypes, so the linear scan in from() returns the most specific
 * matching type for an element or class. register() builds that order by asking from() where a new
 * class would match now and inserting it at that position. getClass() answers the reverse question
 * by a direct map lookup.
 */
package de.galbevo.firstspirit.store;

import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.base.store.StoreElementType;

import java.util.Map;

public class StoreElementTypes {
  /**
   * Insertion-ordered map from type to class whose order decides which entry from() hits first. It
   * must stay declared above the static block: Java runs static initializers in textual order, and
   * register() reads this field.
   */
  private static final OrderedMap<StoreElementType, Class<? extends StoreElement>> Types =
      new OrderDecoratingMap<StoreElementType, Class<? extends StoreElement>>();

  static {
    // The position of a class relative to its supertypes comes from register(), not from the order
    // of these calls. Call order still matters when a class implements two unrelated registered
    // types: the one placed earlier in the map wins in from().
    register(StoreElementType.PS_ROOT,           PageStoreRoot.class);
    register(StoreElementType.PS_FOLDER,         PageFolder.class);
    register(StoreElementType.PS_PAGE,           Page.class);
    register(StoreElementType.PS_BODY,           Body.class);
    register(StoreElementType.PS_SECTION,        Section.class);
    register(StoreElementType.PS_CONTENT,        Content2Section.class);
    register(StoreElementType.PS_REFERENCE,      SectionReference.class);

    register(StoreElementType.CS_ROOT,           ContentStoreRoot.class);
    register(StoreElementType.CS_FOLDER,         ContentFolder.class);
    register(StoreElementType.CS_CONTENT,        Content2.class);
    register(StoreElementType.CS_DATASET,        Dataset.class);

    register(StoreElementType.MS_ROOT,           MediaStoreRoot.class);
    register(StoreElementType.MS_FOLDER,         MediaFolder.class);
    register(StoreElementType.MS_MEDIA,          Media.class);

    register(StoreElementType.SS_ROOT,           SiteStoreRoot.class);
    register(StoreElementType.SS_FOLDER,         SiteStoreFolder.class);
    register(StoreElementType.SS_PAGE,           PageRef.class);
    register(StoreElementType.SS_GROUP,          PageGroup.class);
    register(StoreElementType.SS_DOCUMENTGROUP,  DocumentGroup.class);

    register(StoreElementType.TS_ROOT,            TemplateStoreRoot.class);
    register(StoreElementType.TS_FOLDER,          TemplateFolder.class);
    register(StoreElementType.TS_TEMPLATE,        Template.class);
    register(StoreElementType.TS_PAGES,           PageTemplates.class);
    register(StoreElementType.TS_PAGE,            PageTemplate.class);
    register(StoreElementType.TS_SECTIONS,        SectionTemplates.class);
    register(StoreElementType.TS_SECTION,         SectionTemplate.class);
    register(StoreElementType.TS_ALLOWED,         Allowed.class);
    register(StoreElementType.TS_FORMATS,         FormatTemplates.class);
    register(StoreElementType.TS_FORMAT,          FormatTemplate.class);
    register(StoreElementType.TS_TABLE_FORMAT,     TableFormatTemplate.class);
    register(StoreElementType.TS_STYLE,           StyleTemplate.class);
    register(StoreElementType.TS_FORMAT_FOLDER, FormatTemplateFolder.class);
    register(StoreElementType.TS_LINKS,           LinkTemplates.class);
    register(StoreElementType.TS_LINK,            LinkTemplate.class);
    register(StoreElementType.TS_LINK_FOLDER,   LinkTemplateFolder.class);
    register(StoreElementType.TS_SCRIPTS,         Scripts.class);
    register(StoreElementType.TS_SCRIPT,          Script.class);
    register(StoreElementType.TS_SCRIPT_FOLDER,   ScriptFolder.class);
    register(StoreElementType.TS_SCHEMES,         Schemes.class);
    register(StoreElementType.TS_SCHEMA,          Schema.class);
    register(StoreElementType.TS_SCHEMA_FOLDER,   SchemaFolder.class);
    register(StoreElementType.TS_TABLE,           TableTemplate.class);
    register(StoreElementType.TS_QUERY,           Query.class);
    register(StoreElementType.TS_WORKFLOWS,       Workflows.class);
    register(StoreElementType.TS_WORKFLOW,        Workflow.class);
    register(StoreElementType.TS_WORKFLOW_FOLDER, WorkflowFolder.class);

    register(StoreElementType.GS_ROOT,           GlobalStoreRoot.class);
    register(StoreElementType.GS_CONTENT_AREA,   GlobalContentArea.class);
    register(StoreElementType.GS_FOLDER,         GCAFolder.class);
    register(StoreElementType.GS_PAGE,           GCAPage.class);
    register(StoreElementType.GS_BODY,           GCABody.class);
    register(StoreElementType.GS_SECTION,        GCASection.class);
    register(StoreElementType.GS_PROJECT_PROPERTIES, ProjectProperties.class);
    register(StoreElementType.GS_USER_PROPERTIES, UserProperties.class);
  }

  /**
   * Matches by the element's runtime class, so an element of any subtype of a registered class is
   * found. A null element fails with NullPointerException at getClass().
   */
  public static StoreElementType from(StoreElement element) {
    return from(element.getClass());
  }

  /**
   * Linear scan in map order that returns the first entry whose class is test itself or a
   * supertype or superinterface of it. Because subtypes sit ahead of their supertypes, a
   * registered subtype B of a registered A resolves to B's type, and an unregistered subclass of B
   * also resolves to B's type.
   */
  public static StoreElementType from(Class<?> test) throws IllegalArgumentException {
    for (Map.Entry<StoreElementType, Class<? extends StoreElement>> entry : Types.entrySet()) {
      Class<? extends StoreElement> clazz = entry.getValue();
      if (clazz.isAssignableFrom(test)) {
        return entry.getKey();
      }
    }
    // Reached when no registered class is assignable from test. register() relies on this
    // exception to detect a class that has no registered supertype yet.
    throw new IllegalArgumentException("Unmatched element type '" + test + "'!");
  }

  /**
   * Reverse lookup by key only: it yields the exact class given to register() for the type, not
   * any subtype of it.
   */
  public static Class<? extends StoreElement> getClass(StoreElementType type) {
    return Types.get(type);
  }

  // a more specific class is inserted before an already registered supertype so that from() finds it first
  private static void register(StoreElementType type, Class<? extends StoreElement> clazz) {
    try {
      // from(clazz) finds the first entry clazz already matches, which is its nearest registered
      // supertype in the current order. Example: with A at index 3 and B, a subtype of A,
      // registered next, from(B) returns A's type and indexOf gives 3. B is then added at index 3
      // and A moves to index 4.
      StoreElementType existingType = from(clazz);

      int index = Types.indexOf(existingType);
      Types.add(index, type, clazz);
    } catch (IllegalArgumentException e) {
      // No registered class is a supertype, so the class is appended at the end. Any subtype
      // registered later will be inserted ahead of it.
      Types.put(type, clazz);
    }
  }
}
