/*
 * Maps model types to the ControlFactory that builds UI controls for them, and finds the factory
 * for a given model object at runtime. The constructor fills an insertion-ordered map with one new
 * factory instance per model class. getFactory then scans that map in the same order and returns
 * the first factory whose key class accepts the model through Class.isInstance. Because matching
 * uses an instance test rather than an exact class lookup, registration order is the only
 * tie-breaker when a model fits several keys. The map is filled once during construction and only
 * read afterwards, so every lookup sees the same fifty entries.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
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
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureEntities;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModelControlFactory;
import de.galbevo.firstspirit.ui.views.controls.contentstore.Content2ControlFactory;
import de.galbevo.firstspirit.ui.views.controls.contentstore.ContentFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.contentstore.DatasetControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.GCABodyControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.GCAFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.GCAPageControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.GCASectionControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.GlobalStoreRootControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.ProjectPropertiesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.URLPropertiesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.globalstore.UserSettingsControlFactory;
import de.galbevo.firstspirit.ui.views.controls.mediastore.MediaControlFactory;
import de.galbevo.firstspirit.ui.views.controls.mediastore.MediaFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.pagestore.BodyControlFactory;
import de.galbevo.firstspirit.ui.views.controls.pagestore.Content2SectionControlFactory;
import de.galbevo.firstspirit.ui.views.controls.pagestore.PageControlFactory;
import de.galbevo.firstspirit.ui.views.controls.pagestore.PageFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.pagestore.SectionControlFactory;
import de.galbevo.firstspirit.ui.views.controls.pagestore.SectionReferenceControlFactory;
import de.galbevo.firstspirit.ui.views.controls.ppool.transport.FeatureEntitiesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.sitestore.DocumentGroupControlFactory;
import de.galbevo.firstspirit.ui.views.controls.sitestore.PageRefControlFactory;
import de.galbevo.firstspirit.ui.views.controls.sitestore.PageRefFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.sitestore.SiteStoreRootControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.DatasetTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.FormatTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.FormatTemplateFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.FormatTemplatesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LinkTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LinkTemplateFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LinkTemplatesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.PageTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.PageTemplatesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.QueryControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.SchemaControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.SchemaFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.SchemesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ScriptControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ScriptFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ScriptsControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.SectionTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.SectionTemplatesControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.StyleTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.TableFormatTemplateControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.TemplateFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.TemplateStoreRootControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.WorkflowControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.WorkflowFolderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.templatestore.WorkflowsControlFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each new registry creates its own set of factory objects, so two registries never share a
 * factory instance.
 */
public class TypeBasedControlFactoryRegistry {
    /**
     * LinkedHashMap keeps keys in insertion order, and getFactory relies on that order for its
     * first-match rule. A HashMap here would make the winner among several matching types depend
     * on hash order instead. Registering an existing key again would replace its factory but keep
     * the key's original position, because LinkedHashMap does not reorder on re-insertion.
     */
    private final Map<Class<?>, ControlFactory<?>> _registry = new LinkedHashMap<Class<?>, ControlFactory<?>>();

    /**
     * The order of the calls below matters. If a model is an instance of two registered types, the
     * one registered earlier wins. Any type that is a subtype of another registered type therefore
     * has to appear above it, and new entries for broad base types belong near the end of the
     * list.
     */
    public TypeBasedControlFactoryRegistry() {
        register(ContentFolder.class, new ContentFolderControlFactory());
        register(Content2.class, new Content2ControlFactory());
        register(Dataset.class, new DatasetControlFactory());
        register(GlobalStoreRoot.class, new GlobalStoreRootControlFactory());
        register(GCAFolder.class, new GCAFolderControlFactory());
        register(GCAPage.class, new GCAPageControlFactory());
        register(GCABody.class, new GCABodyControlFactory());
        register(GCASection.class, new GCASectionControlFactory());
        register(ProjectProperties.class, new ProjectPropertiesControlFactory());
        register(URLProperties.class, new URLPropertiesControlFactory());
        // The UserProperties key is paired with UserSettingsControlFactory, whose name differs
        // from the key. When looking for this entry, search by key type rather than by factory
        // name.
        register(UserProperties.class, new UserSettingsControlFactory());
        register(PageFolder.class, new PageFolderControlFactory());
        register(Page.class, new PageControlFactory());
        register(Body.class, new BodyControlFactory());
        // Content2Section and SectionReference are registered ahead of Section. If either is a
        // kind of Section, moving Section above them would make getFactory return
        // SectionControlFactory for those models.
        register(Content2Section.class, new Content2SectionControlFactory());
        register(SectionReference.class, new SectionReferenceControlFactory());
        register(Section.class, new SectionControlFactory());
        register(MediaFolder.class, new MediaFolderControlFactory());
        register(Media.class, new MediaControlFactory());
        register(SiteStoreRoot.class, new SiteStoreRootControlFactory());
        register(PageRefFolder.class, new PageRefFolderControlFactory());
        register(PageRef.class, new PageRefControlFactory());
        register(DocumentGroup.class, new DocumentGroupControlFactory());
        register(TemplateStoreRoot.class, new TemplateStoreRootControlFactory());
        register(PageTemplates.class, new PageTemplatesControlFactory());
        register(PageTemplate.class, new PageTemplateControlFactory());
        // TableTemplate is another key whose factory name differs: it maps to
        // DatasetTemplateControlFactory.
        register(TableTemplate.class, new DatasetTemplateControlFactory());
        register(SectionTemplates.class, new SectionTemplatesControlFactory());
        register(Query.class, new QueryControlFactory());
        register(SectionTemplate.class, new SectionTemplateControlFactory());
        register(FormatTemplates.class, new FormatTemplatesControlFactory());
        register(FormatTemplateFolder.class, new FormatTemplateFolderControlFactory());
        register(FormatTemplate.class, new FormatTemplateControlFactory());
        register(TableFormatTemplate.class, new TableFormatTemplateControlFactory());
        register(StyleTemplate.class, new StyleTemplateControlFactory());
        register(LinkTemplates.class, new LinkTemplatesControlFactory());
        register(LinkTemplateFolder.class, new LinkTemplateFolderControlFactory());
        register(LinkTemplate.class, new LinkTemplateControlFactory());
        register(Scripts.class, new ScriptsControlFactory());
        register(ScriptFolder.class, new ScriptFolderControlFactory());
        register(Script.class, new ScriptControlFactory());
        register(Workflows.class, new WorkflowsControlFactory());
        register(WorkflowFolder.class, new WorkflowFolderControlFactory());
        register(Workflow.class, new WorkflowControlFactory());
        register(Schemes.class, new SchemesControlFactory());
        register(SchemaFolder.class, new SchemaFolderControlFactory());
        register(Schema.class, new SchemaControlFactory());
        // TemplateFolder comes after the specific template folder types above. A model that
        // matches both one of those types and TemplateFolder therefore gets the more specific
        // factory.
        register(TemplateFolder.class, new TemplateFolderControlFactory());
        register(FeatureEntities.class, new FeatureEntitiesControlFactory());
        register(ChildFormModel.class, new ChildFormModelControlFactory());
    }

    /**
     * Returns the factory of the first registered type the model is an instance of,
     * in registration order, or {@code null} if none matches.
     */
    @SuppressWarnings("unchecked")
    public <M> ControlFactory<M> getFactory (final M model) {
        // The scan is linear, so a lookup costs up to fifty isInstance checks. A model that
        // matches nothing visits every entry before null is returned.
        for(final Map.Entry<Class<?>, ControlFactory<?>> entry : _registry.entrySet()) {
            final Class<?> factoryModelType = entry.getKey();
            // isInstance returns false for a null model, so getFactory(null) falls through every
            // entry and returns null instead of throwing. Unlike an exact getClass() key lookup,
            // isInstance also matches subclasses and implementations of the key type.
            if(factoryModelType.isInstance(model)) {
                final ControlFactory<?> factory = entry.getValue();
                // The unchecked cast relies on register, whose signature pairs each Class<M> key
                // with a ControlFactory<M>. Since the model passed isInstance for this key, the
                // returned factory was registered either for the model's own type or for one of
                // its supertypes. Because of erasure, the cast itself checks nothing at runtime.
                return (ControlFactory<M>)factory;
            }
        }
        // Callers must handle null here. It is returned both for a model whose type matches no
        // registered key and for a null model.
        return null;
    }

    /**
     * The shared type parameter M makes the compiler reject mismatched pairs, such as a Page key
     * with a Media factory. That pairing is what keeps the cast in getFactory consistent. The
     * method is private, so the set of entries is fixed once the constructor finishes.
     */
    private <M> void register(final Class<M> modelType, final ControlFactory<M> factory) {
        // put on an existing key would replace the earlier factory without any warning. None of
        // the keys registered in the constructor repeat, so each of the fifty calls adds its own
        // entry.
        _registry.put(modelType, factory);
    }
}
