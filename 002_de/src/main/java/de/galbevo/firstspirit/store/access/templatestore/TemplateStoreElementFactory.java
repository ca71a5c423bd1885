package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElementFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Factoryclass for creating TemplateStore-Elements.
 */
final class TemplateStoreElementFactory extends StoreElementFactory {

    // template types
    static final String TEMPLATE_TYPE_PAGE = "page";
    /**
     * These values are written into the "type" attribute of created templates. Changing them
     * changes what is stored.
     */
    static final String TEMPLATE_TYPE_SECTION = "section";
    static final String TEMPLATE_TYPE_CONTENT = "content";

    /**
     * The private constructor prevents instances; every member here is static.
     */
    private TemplateStoreElementFactory() {
    }

    /**
     * Creates a new TemplateFolder.
     *
     * @param self db element
     * @param name The technical name of the folder.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @return The created TemplateFolder.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static TemplateFolderImpl createTemplateFolder(final DefaultStoreElement self, final String name, final Map<Language, String> displayNames) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", name);

        // Template folders are always created with adjust set to true. A clashing folder name is
        // therefore adjusted instead of rejected.
        final TemplateFolderImpl result = (TemplateFolderImpl) createAndCommit(attributes, self, "TEMPLATEFOLDER", -1L, displayNames, true);
        return result;
    }

    /**
     * Creates a new FormatTemplateFolder.
     *
     * @param self db element
     * @param name The technical name of the folder.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @return The created FormatTemplateFolder.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static FormatTemplateFolderImpl createFormatTemplateFolder(final DefaultStoreElement self, final String name, final Map<Language, String> displayNames) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", name);

        // Format template folders pass false for adjust, unlike template folders. A clashing name
        // is not adjusted here.
        return (FormatTemplateFolderImpl) createAndCommit(attributes, self, "FORMATTEMPLATEFOLDER", -1L, displayNames, false);
    }

    /**
     * Creates a new FormatTemplate.
     *
     * @param self   the db element
     * @param uid    The technical name of the FormatTemplate to be created.
     * @param types  A Map containing the name displayed in the tree view for each language.
     * @param adjust If true, adjusts the name if necessary to make it unique.
     * @return The newly created FormatTemplate.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static FormatTemplateImpl createFormatTemplate(final DefaultStoreElement self, final String uid, final Map<Language, String> types, final boolean adjust) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", uid);

        final FormatTemplateImpl result = (FormatTemplateImpl) createAndCommit(attributes, self, "FORMATTEMPLATE", -1L, types, adjust);
        return result;
    }

    /**
     * Creates a new TableFormatTemplate.
     *
     * @param self         the db element
     * @param uid          The technical name of the TableFormatTemplate to be created.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @param adjust       If true, adjusts the name if necessary to make it unique.
     * @return The newly created TableFormatTemplate.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static TableFormatTemplateImpl createTableFormatTemplate(final DefaultStoreElement self, final String uid,
                                                             final Map<Language, String> displayNames, final boolean adjust) throws LockException,
            ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", uid);

        final TableFormatTemplateImpl result =
                (TableFormatTemplateImpl) createAndCommit(attributes, self, "TABLEFORMATTEMPLATE", -1L,
                                                          displayNames, adjust);
        return result;
    }

    /**
     * Creates a new StyleTemplate.
     *
     * @param self         the db element
     * @param uid          The technical name to be used.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @return The newly created StyleTemplate.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static StyleTemplateImpl createStyleTemplate(final DefaultStoreElement self, final String uid,
                                                 final Map<Language, String> displayNames, final boolean adjust) throws LockException,
            ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", uid);

        final StyleTemplateImpl result = (StyleTemplateImpl) createAndCommit(attributes, self, "STYLETEMPLATE", -1L,
                                                                             displayNames, adjust);
        return result;
    }

    /**
     * Creates a new StyleTemplateLink.
     *
     * @param parent The TableFormatTemplate the link is added to.
     * @param target The StyleTemplate to be linked.
     * @return The newly created StyleTemplateLink.
     */
    static StyleTemplateLinkImpl createStyleTemplateLink(final TableFormatTemplateImpl parent,
                                                         final StyleTemplate target) {
        // Privileged access must be returned in the finally block. Otherwise an exception from the
        // constructor or appendChild would leave the parent holding it.
        parent.requestPrivilegedAccess();
        try {
            final Store store = parent.getStore();
            final Map<String, String> attributes = new HashMap<>();
            // The link stores only the target's numeric id as text, not the name. A renamed style
            // template therefore stays linked.
            attributes.put("target", String.valueOf(target.getId()));
            // This element is built and appended directly, with no call to createAndCommit.
            // Nothing is committed here, and no uniqueness adjustment or display names apply.
            final StyleTemplateLinkImpl styleLink = new StyleTemplateLinkImpl(store, parent, attributes);
            parent.appendChild(styleLink);
            return styleLink;
        } finally {
            parent.returnPrivilegedAccess();
        }

    }

    /**
     * Creates a new Template.
     *
     * @param parent        The TemplateStoreContainer the new Template will belong to.
     * @param uidSuggestion The technical name of the Template. This does not have to be unique, the name might be expanded during creation to ensure Template-name uniqueness.
     * @param displayNames  A Map containing the name displayed in the tree view for each language.
     * @return The created Template.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static Template createTemplate(final TemplateContainerImpl parent, final String uidSuggestion,
                                   final Map<Language, String> displayNames, final boolean adjust)
            throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("filename", uidSuggestion);
        // The template id is drawn before the type check. A parent with an unsupported type
        // therefore still consumes an id before the exception is thrown.
        final long nextProjectId = getNextProjectId(parent);
        // Each template receives a fresh project-wide id, stored as decimal text, for example 42
        // becomes "42".
        attributes.put("templateid", Long.toString(nextProjectId));
        final Class<?> templateType = parent.getTemplateType();
        if (templateType == PageTemplate.class) {
            attributes.put("type", TEMPLATE_TYPE_PAGE);
        } else if (templateType == SectionTemplate.class) {
            attributes.put("type", TEMPLATE_TYPE_SECTION);
        } else if (templateType == LinkTemplate.class) {
            // Link templates are not stored as "TEMPLATE" elements. They are delegated whole, so
            // the "filename" and "templateid" already put into the attributes are discarded and no
            // "type" is set. The id drawn from getNextProjectId above is still used up.
            return createLinkTemplate(parent, uidSuggestion, displayNames, adjust);
        } else if (templateType == TableTemplate.class) {
            attributes.put("type", TEMPLATE_TYPE_CONTENT);
        } else {
            // Only page, section, link and table template types are accepted. Any other parent
            // template type stops the method here, before an element is created or committed.
            throw new IllegalArgumentException("illegal leaf type '" + templateType.getName() + "' for parent '"
                                                       + parent.getUid() + " (ID=" + parent.getId() + ')');
        }
        // Here -1 is an int literal widened to long. It carries the same value as the -1L passed
        // in the other creators.
        return (Template) createAndCommit(attributes, parent, "TEMPLATE", -1, displayNames, adjust);
    }


    /**
     * Creates a new TableTemplate.
     *
     * @param parent        The Element the new Template will belong to.
     * @param tableTypeName The name of the entity type, stored as the filename of the Template.
     * @param uid           The technical name of the Template, stored as its description.
     * @param types         A Map containing the name displayed in the tree view for each language.
     * @param adjust        If true, adjusts the name if necessary to make it unique.
     * @return The newly create TableTemplate.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static TableTemplateImpl createTableTemplate(final DefaultStoreElement parent, final String tableTypeName,
                                                 final String uid, final Map<Language, String> types, final boolean adjust)
        throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        // For table templates the uid goes into "description", and "filename" holds the entity
        // type name. This is the reverse of createTemplate, where "filename" holds the uid
        // suggestion.
        attributes.put("description", uid);
        final long nextId = getNextProjectId(parent);
        attributes.put("templateid", Long.toString(nextId));
        attributes.put("filename", tableTypeName);
        // Table templates share the "content" type with TableTemplate parents in createTemplate.
        // Only the element tag, "TABLE" instead of "TEMPLATE", tells them apart.
        attributes.put("type", TEMPLATE_TYPE_CONTENT);
        return (TableTemplateImpl) createAndCommit(attributes, parent, "TABLE", -1L, types, adjust);
    }

    /**
     * Creates a new ScriptFolder.
     *
     * @param parent       The parent ScriptContainer.
     * @param name         The technical name of the folder. This might be expanded on creation to ensure uniqueness of folder names.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @return The new ScriptFolder.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static ScriptFolderImpl createScriptFolder(final DefaultStoreElement parent, final String name, final Map<Language, String> displayNames) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", name);
        // Script folders never request name adjustment, whatever the Javadoc says about expansion.
        return (ScriptFolderImpl) createAndCommit(attributes, parent, "SCRIPTFOLDER", -1L, displayNames, false);
    }

    /**
     * Creates a new Script.
     *
     * @param parent        The parent ScriptContainerImpl.
     * @param uidSuggestion The technical name of the Script. This does not have to be unique.
     * @param displayNames  A Map containing the name displayed in the tree view for each language.
     * @param adjust        If true, adjusts the name, if necessary to make it unique.
     * @return The newly created Script.
     * @throws LockException
     * @throws ElementDeletedException
     */
    public static Script createScript(final ScriptContainerImpl parent, final String uidSuggestion,
                                      final Map<Language, String> displayNames, final boolean adjust)
            throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", uidSuggestion);
        // New scripts are stored with "alwaysActive" set to "1". The same flag is used for
        // workflows.
        attributes.put("alwaysActive", "1");
        return (ScriptImpl) createAndCommit(attributes, parent, "SCRIPT", -1L, displayNames, adjust);
    }

    /**
     * Creates a new LinkTemplate.
     *
     * @param parent        The parent element.
     * @param uidSuggestion The technical name of the LinkTemplate. This does not have to be unique.
     * @param displayNames  A Map containing the name displayed in the tree view for each language.
     * @param adjust        If true, adjusts the name, if necessary to make it unique.
     * @return The newly created LinkTemplate.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static LinkTemplateImpl createLinkTemplate(final DefaultStoreElement parent, final String uidSuggestion,
                                               final Map<Language, String> displayNames, final boolean adjust)
            throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", uidSuggestion);
        return (LinkTemplateImpl) createAndCommit(attributes, parent, "LINKTEMPLATE", -1L, displayNames, adjust);
    }

    /**
     * Creates a new Allowed.
     *
     * @param self     the db element
     * @param template The MasterTemplate this Allowed belongs to.
     * @param body     The TemplateBody defining the content.
     * @return The new Allowed.
     */
    public static Allowed createAllowed(final PageTemplateImpl self, final MasterTemplate template, final TemplateBody body) {
        final Map<String, String> attributes = new HashMap<>();
        // A null body is stored as an empty "enabled" value rather than left out. The attribute
        // key is therefore always present.
        final String enabled = (body == null) ? "" : body.getName();
        attributes.put("enabled", enabled);
        // The template id of the master template is stored, not its element id. It is the same
        // project-wide number that createTemplate writes under "templateid".
        attributes.put("templateid", Long.toString(template.getTemplateId()));

        // Like the other appended children, this is not committed here. It becomes part of the
        // page template only through appendChild.
        final AllowedImpl result = new AllowedImpl(self.getStore(), self, attributes);
        self.appendChild(result);
        return result;
    }

    /**
     * Create a new TemplateBody.
     *
     * @param self The PageTemplate the new TemplateBody will belong to.
     * @param bodyName The technical name of the TemplateBody to be created.
     * @return The new TemplateBody.
     */
    static TemplateBody createTemplateBody(final PageTemplateImpl self, final String bodyName) {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", bodyName);

        // The body name is used as given. No uniqueness adjustment happens here, so a duplicate
        // body name is not renamed.
        final TemplateBody result = new TemplateBodyImpl(self.getStore(), self, attributes);
        self.appendChild(result);
        return result;
    }

    /////////////////////////////////////
    //// WORKFLOW STUFF
    /////////////////////////////////////

    /**
     * Creates a new WorkflowFolder.
     *
     * @param parent       The parent WorkflowFolderContainer.
     * @param name         The technical name of the folder. This might be adjusted to ensure uniqueness.
     * @param displayNames A Map containing the name displayed in the Content Management Client Treeview for each language.
     * @return The newly created WorkflowFolder.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static WorkflowFolderImpl createWorkflowFolder(final DefaultStoreElement parent, final String name, final Map<Language, String> displayNames) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("name", name);

        // Workflow folders never request name adjustment, whatever the Javadoc says about
        // adjusting.
        return (WorkflowFolderImpl) createAndCommit(attributes, parent, "WORKFLOWFOLDER", -1L, displayNames, false);
    }

    /**
     * Creates a new Workflow.
     *
     * @param parent      The parent WorkflowContainer.
     * @param name        The technical name of the Workflow.
     * @param description A description of the Workflow's functionality.
     * @param adjust      If true, adjusts the name, if it is non-unique.
     * @return The newly created Workflow.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static WorkflowImpl createWorkflow(final DefaultStoreElement parent, final String name, final String description,
                                       final boolean adjust) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>(4);
        attributes.put("name", name);
        final long nextProjectId = getNextProjectId(parent);
        // Workflows use their own "workflowid" key for the project id, not "templateid".
        attributes.put("workflowid", Long.toString(nextProjectId));
        // New workflows are stored with "alwaysActive" set to "1". The same flag is used for
        // scripts.
        attributes.put("alwaysActive", "1");
        attributes.put("description", description);
        // A workflow has no display names, so null is passed for them. The description parameter
        // is written into the attributes under "description".
        return (WorkflowImpl) createAndCommit(attributes, parent, "WORKFLOW", -1, null, adjust);
    }


    /**
     * Creates a new Schema Folder.
     *
     * @param parent         The parent SchemaFolderContainer.
     * @param name           The technical name of the folder. This might be adjusted if there already is a folder with this name.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @return The created SchemaFolder.
     * @throws LockException If the object is locked.
     */
    static SchemaFolderImpl createSchemaFolder(final DefaultStoreElement parent, final String name, final Map<Language, String> displayNames)
            throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>(2);
        attributes.put("name", name);
        // Schema folders never request name adjustment, whatever the Javadoc says about adjusting.
        return (SchemaFolderImpl) createAndCommit(attributes, parent, "SCHEMAFOLDER", -1, displayNames, false);
    }

    /**
     * Creates a new Query.
     *
     * @param parent The parent QueryContainer.
     * @param name The technical name of the Query to be created. It might be adjusted when it is brought onto the application server to ensure name uniqueness.
     * @param displayNames A Map containing the name displayed in the tree view for each language.
     * @param adjust If true, will request the application server to adjust the query name, when it is non-unique.
     * @return The newly created Query.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static QueryImpl createQuery(final DefaultStoreElement parent, final String name, final Map<Language, String> displayNames,
                                 final boolean adjust) throws LockException, ElementDeletedException {

        final Map<String, String> attributes = new HashMap<>(3);
        attributes.put("name", name);
        return (QueryImpl) createAndCommit(attributes, parent, "QUERY", -1, displayNames, adjust);
    }

    /**
     * Creates a new Schema.
     *
     * @param parent The parent SchemaContainer.
     * @param uid The name of the Schema to be created.
     * @param layerName The technical name of the layer the Schema is linked to.
     * @param adjust If true, will request the application server to adjust the Schema name if there already is a Schema with the same name.
     * @return The newly created Schema.
     * @throws LockException
     * @throws ElementDeletedException
     */
    static SchemaImpl createSchema(final DefaultStoreElement parent, final String uid, final String layerName,
                                   final boolean adjust) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>(3);
        attributes.put("name", uid);
        attributes.put("layer", layerName);
        // A schema has no display names, so null is passed. The layer name is stored as given
        // under "layer".
        return (SchemaImpl) createAndCommit(attributes, parent, "SCHEMA", -1, null, adjust);
    }

    /**
     * Creates a new LinkTemplateFolder.
     *
     * @param self          the db element
     * @param uid           The technical name of the folder to be created.
     * @param linkTypeAlias The alias of the link type.
     * @param displayNames  A Map containing the name displayed in the tree view for each language.
     * @param adjust        If true, adjusts the name if necessary to make it unique.
     * @return The newly created LinkTemplateFolder.
     * @throws LockException
     * @throws ElementDeletedException
     */
    public static LinkTemplateFolderImpl createLinkTemplateFolder(
        final LinkTemplatesImpl self,
        final String uid,
        final String linkTypeAlias,
        final Map<Language, String> displayNames,
        final boolean adjust) throws LockException, ElementDeletedException {
        final Map<String, String> attributes = new HashMap<>(3);
        attributes.put("name", uid);
        // The alias is stored next to the name. It is not made unique, and only the name is
        // subject to adjust.
        attributes.put("alias", linkTypeAlias);
        return (LinkTemplateFolderImpl) createAndCommit(attributes, self, "LINKTEMPLATEFOLDER", -1, displayNames,
                                                        adjust);
    }
}
