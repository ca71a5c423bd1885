/*
 * Keeps a registry from store element types to the GUI tree node classes that display them, stored
 * under the key GuiStoreElements.class in each type's StoreElements feature map. The static
 * initializer fills this registry when the class is first loaded, so every lookup sees the full
 * set. create asks StoreElements.find to walk the feature chain for an element and builds a
 * registered GUI class by reflection from the element, its icon and its help text. If nothing
 * matches, it falls back to a generic adapter, and the GUI host is attached last.
 * isElementFromReleaseStore reports whether a node shows an element from the release store.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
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
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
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
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContentFolder;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContentStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGCABody;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGCAFolder;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGCAPage;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGCASection;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGlobalContentArea;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGlobalStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiProjectProperties;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiURLProperties;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiUserProperties;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMedia;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMediaFolder;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMediaStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiBody;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiContentSection;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPage;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPageFolder;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPageStore;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiSection;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiSectionReference;
import de.galbevo.firstspirit.client.gui.tree.store.sitestore.GuiDocumentGroup;
import de.galbevo.firstspirit.client.gui.tree.store.sitestore.GuiPageRef;
import de.galbevo.firstspirit.client.gui.tree.store.sitestore.GuiPageRefFolder;
import de.galbevo.firstspirit.client.gui.tree.store.sitestore.GuiSiteStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiFormatTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiFormatTemplateFolder;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiFormatTemplates;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiLinkTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiLinkTemplateConfiguration;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiLinkTemplates;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiPageTemplates;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiQuery;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiSchema;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiSchemaFolder;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiSchemes;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiScript;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiScriptFolder;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiScripts;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiSectionTemplates;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiStyleTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiTableFormatTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiTableTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiTemplate;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiTemplateFolder;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiTemplateStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiWorkflow;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiWorkflowFolder;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.GuiWorkflows;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.lang.reflect.Constructor;

import javax.swing.Icon;

/**
 * A helper class for retrieving/registering {@link GuiStoreElement}s for store elements.
 */
public class GuiStoreElements {

  // constructor parameters: StoreElement, Icon, help text.
  static final Class<?>[] SIGNATURE = new Class<?>[]{StoreElement.class, Icon.class, String.class};
  /**
   * A Class object, not a logger instance: every Logging call in this class passes it as the
   * source of the message.
   */
  static final Class<GuiStoreElements> LOGGER = GuiStoreElements.class;


  // Registers the GUI class for every store element type.

  static {
    // Runs once, when the class is initialized, which happens before any outside call of
    // getGuiClass or create can run, so those lookups always see every mapping below. Each line
    // ties one store element type to the GUI class whose public (StoreElement, Icon, String)
    // constructor create will call. A GUI class lacking that constructor is only noticed at
    // creation time, where it ends in the fallback node. Element types with no line here get a GUI
    // class only if the chain walked by StoreElements.find reaches one of these entries.
    register(PageStoreRoot.class, GuiPageStore.class);
    register(PageFolder.class, GuiPageFolder.class);
    register(Page.class, GuiPage.class);
    register(Body.class, GuiBody.class);
    register(Section.class, GuiSection.class);
    register(Content2Section.class, GuiContentSection.class);
    register(SectionReference.class, GuiSectionReference.class);
    register(ContentStoreRoot.class, GuiContentStoreRoot.class);
    register(Content2.class, GuiContent.class);
    register(ContentFolder.class, GuiContentFolder.class);
    register(MediaStoreRoot.class, GuiMediaStoreRoot.class);
    register(Media.class, GuiMedia.class);
    register(MediaFolder.class, GuiMediaFolder.class);
    register(SiteStoreRoot.class, GuiSiteStoreRoot.class);
    register(PageRef.class, GuiPageRef.class);
    register(DocumentGroup.class, GuiDocumentGroup.class);
    register(PageRefFolder.class, GuiPageRefFolder.class);
    register(TemplateStoreRoot.class, GuiTemplateStoreRoot.class);
    // page and section templates share the same GUI class GuiTemplate
    register(PageTemplate.class, GuiTemplate.class);
    register(PageTemplates.class, GuiPageTemplates.class);
    register(SectionTemplate.class, GuiTemplate.class);
    register(SectionTemplates.class, GuiSectionTemplates.class);
    register(TemplateFolder.class, GuiTemplateFolder.class);
    register(FormatTemplates.class, GuiFormatTemplates.class);
    register(FormatTemplate.class, GuiFormatTemplate.class);
    register(TableFormatTemplate.class, GuiTableFormatTemplate.class);
    register(StyleTemplate.class, GuiStyleTemplate.class);
    register(FormatTemplateFolder.class, GuiFormatTemplateFolder.class);
    register(LinkTemplates.class, GuiLinkTemplates.class);
    register(LinkTemplate.class, GuiLinkTemplate.class);
    // Link template folders are shown by GuiLinkTemplateConfiguration, while the other folder
    // types here each map to a Gui...Folder class.
    register(LinkTemplateFolder.class, GuiLinkTemplateConfiguration.class);
    register(Scripts.class, GuiScripts.class);
    register(Script.class, GuiScript.class);
    register(ScriptFolder.class, GuiScriptFolder.class);
    register(Schemes.class, GuiSchemes.class);
    register(Schema.class, GuiSchema.class);
    register(Query.class, GuiQuery.class);
    register(SchemaFolder.class, GuiSchemaFolder.class);
    register(TableTemplate.class, GuiTableTemplate.class);
    register(Workflows.class, GuiWorkflows.class);
    register(Workflow.class, GuiWorkflow.class);
    register(WorkflowFolder.class, GuiWorkflowFolder.class);
    register(GlobalStoreRoot.class, GuiGlobalStoreRoot.class);
    register(GlobalContentArea.class, GuiGlobalContentArea.class);
    register(GCAPage.class, GuiGCAPage.class);
    register(GCABody.class, GuiGCABody.class);
    register(GCASection.class, GuiGCASection.class);
    register(GCAFolder.class, GuiGCAFolder.class);
    register(ProjectProperties.class, GuiProjectProperties.class);
    register(UserProperties.class, GuiUserProperties.class);
    register(URLProperties.class, GuiURLProperties.class);
  }

  /**
   * Returns the registered {@link GuiStoreElement} class for the specified store element Features
   * Map.
   *
   * @param features A {@link StoreElements.Features} Map.
   * @return The registered {@link GuiStoreElement} class, or {@code null} if none is registered.
   */
  public static Class<? extends GuiStoreElement> getGuiClass(final StoreElements.Features features) {
    // Reads the entry that register stored under the GuiStoreElements.class key. Because of
    // erasure the cast is not checked at runtime, so it relies on only GUI classes being stored
    // under that key. Returns null when this feature map holds no such entry, which the callback
    // in create treats as nothing registered for that type.
    return (Class<? extends GuiStoreElement>) features.get(GuiStoreElements.class);
  }

  /**
   * This method creates the appropriate {@link GuiStoreElement} for the specified store element
   * by asking the Feature chain.
   *
   * @param storeElement A valid {@link StoreElement}.
   * @param guiHost      The shared {@link GuiHost}.
   * @return A {@link GuiStoreElement} for the specified element.
   */
  public static GuiStoreElement create(final StoreElement storeElement, final GuiHost guiHost) {
    // Let's try to find an entry in the Element Feature Chain
    GuiStoreElement result = StoreElements.find(storeElement, new BinaryFunction<GuiStoreElement, Class<? extends StoreElement>, StoreElements.Features>() {
      // Called by StoreElements.find with a type and its feature map. A non-null return is the
      // finished node. Null means this type has no GUI class or constructing it failed, and a null
      // overall result from find sends create to the adapter fallback below.
      @Override
      @SuppressWarnings("unchecked")
      public GuiStoreElement invoke(final Class<? extends StoreElement> type, final StoreElements.Features features) {
        // The features belong to one type of the chain, so null here only says that this
        // particular type was never passed to register.
        final Class<? extends GuiStoreElement> guiClass = getGuiClass(features);
        if (guiClass != null) {
          // Icon and help text are read from the same feature map as the GUI class, so the node
          // gets the icon and help of the type that matched, not of some other type in the chain.
          final Icon icon = StoreElementIcons.getIcon(features);
          final String help = features.help();

          // Create the instance using the signature given above
          try {
            // getConstructor only finds a public constructor whose parameter types are exactly
            // those in SIGNATURE. The three arguments passed on the next line must therefore keep
            // the order element, icon, help.
            final Constructor<? extends GuiStoreElement> constructor = guiClass.getConstructor(SIGNATURE);
            return constructor.newInstance(storeElement, icon, help);
          } catch (Exception e) {
            // Any failure is logged with the GUI class name and then swallowed:
            // NoSuchMethodException for a missing constructor, InstantiationException for an
            // abstract class, or InvocationTargetException wrapping an exception thrown inside the
            // constructor. Control then reaches return null instead of propagating the exception
            // to the caller.
            Logging.logError("AccessChildTreeModel.createGuiStoreElement() - " + guiClass.getName(), e, LOGGER);
          }
        }
        return null;
      }
    });
    // Reached both when no type in the chain has a GUI class and when the construction attempt
    // threw, so create never returns null to its caller.
    if (result == null) {
      // As there is no entry registered whatsoever for the given store element, let's print
      // a message and return an instance based on the basic implementation.
      final Class<? extends StoreElement> clazz = storeElement.getClass();
      Logging.logError("No view class defined for " + clazz, LOGGER);
      // No matching features exist at this point, so the icon and help text are fixed values
      // rather than being read from a feature map.
      result = new GuiStoreElementAdapter(storeElement, IconLibrary.helpIcon, "help");
    }
    // The host is not part of the constructor signature, so it is attached here on both the
    // registered and the fallback path. Code receiving the node from create can rely on the host
    // already being set.
    result.setGuiHost(guiHost);
    return result;
  }

  /**
   * This method registers the GUI classes for the given {@link StoreElement} in the Feature Chain
   *
   * @param storeElementClass A subclass of {@link StoreElement}
   * @param guiClass          A subclass of {@link AbstractGuiStoreElement}
   */
  private static void register(final Class<? extends StoreElement> storeElementClass, final Class<? extends AbstractGuiStoreElement> guiClass) {
    // Stores the GUI class under the same GuiStoreElements.class key that getGuiClass reads. The
    // parameter accepts only AbstractGuiStoreElement subclasses, so entries made here are GUI
    // classes, which is what the unchecked cast in getGuiClass assumes.
    StoreElements.getFeatures(storeElementClass).put(GuiStoreElements.class, guiClass);
  }

  /**
   * Determines if the store element belonging to the specified {@link GuiStoreElement} is from
   * the Release Store.
   *
   * @param guiStoreElement The tree node to determine the store of the shown {@link StoreElement}.
   * @return {@code true} if the element from this node is from the Release Store,
   * {@code false} otherwise.
   */
  public static boolean isElementFromReleaseStore(final GuiStoreElement guiStoreElement) {
    if (guiStoreElement instanceof GuiContent) {
      // Content tracks its release view itself.
      return ((GuiContent) guiStoreElement).isInReleaseView();
    } else {
      // For every node other than GuiContent the answer comes from the element's store. A node
      // without an element, or an element without a store, yields false instead of a
      // NullPointerException. For example, an element whose getStore() returns null counts as not
      // from the release store.
      final IDProvider storeElement = guiStoreElement.getStoreElement();
      if (storeElement == null) {
        return false;
      }
      final Store store = storeElement.getStore();
      return store != null && store.isRelease();
    }
  }
}
