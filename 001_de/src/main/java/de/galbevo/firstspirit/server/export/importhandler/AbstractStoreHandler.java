/*
 * Imports one store's XML export in two passes that share state through ImportContext attributes.
 * analyseStore parses the XML, normalises the tree with convertTree and collects every id-bearing
 * node. It builds a StoreElementDTO for each node with parent and child ids, detaches the nodes
 * and hands them to the subclass's analyseElement. importStore repeats this, but first rewrites
 * every id through context.getNewId, sets the root element id in current mode, and calls
 * adjustElement and store.importElement per element; it then writes uid mappings and link template
 * names as project custom properties. The current-mode analysis fills storeRootIds, which
 * release-mode import and root uid fallback read, and defaultAnalyse fills releasedElements, which
 * defaultAdjust reads.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.Permission;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreImpl;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Abstract store handler base class. Provides basic functions for analysing
 * and adjusting a store import.
 */
public abstract class AbstractStoreHandler implements ImportEntryHandler {
    /**
     * Passed as the category to Logging.logError by the static helpers and the comparator.
     */
    private static final Class<?> LOGGER = AbstractStoreHandler.class;

    /**
     * Suffix of the context attribute and custom property name holding uid renames; the full key
     * is storeName + '_' + release + '_' + this, so current and release passes of each store keep
     * separate maps.
     */
    public final static String UID_MAPPINGS = "ImportUidMappings";

    /**
     * Context attribute keys for sets of entry names; the helper methods below create each set on
     * first access.
     */
    private static final String ANALYZED_STORES = "AnalyzedStores";
    private static final String TRANSFERRED_STORES = "TransferredStores";

    /**
     * Attributes holding a single numeric element id, remapped by replaceAttributes; a value that
     * does not parse as a long is left untouched.
     */
    static final String[] REPLACE_ATTRIBUTES = new String[]{
            "pageref", "pagegrpid", "startpageid", "startmenueid", "startnodeid", "reference", "emptypageid", "alttemplate", "templateSet",
            "query", "target", "editor", "releasedby", "template", "previewDeployment", "previewPageRef", "defaultStyleTemplate"
    };

    static final String ATTRIBUTE_NAME = "name";

    /**
     * Analyse a single element which belongs to the content of a store.
     *
     * @param context The Import context
     * @param dto     The element to analyse
     * @param release Flag which indicates whether the caller is in release or current mode
     */
    public abstract void analyseElement(ImportContext context, StoreElementDTO dto, boolean release);

    /**
     * Get store name for the current store.
     *
     * @return name
     */
    public String getStoreName() {
        // Derived from the store type, so handlers for the same type share the same uid mapping
        // attribute.
        return getStoreType().getName();
    }

    /**
     * Get store type for the current store.
     *
     * @return store type
     */
    public abstract Store.Type getStoreType();

    /**
     * Default analyse implementation. Registers the id of the element as old id and,
     * in release mode, remembers the element as released.
     *
     * @param context The import context
     * @param dto     The element to represent in the data base (and to be analysed)
     * @param release release flag
     */
    public void defaultAnalyse(ImportContext context, StoreElementDTO dto, boolean release) {
        // The released set is keyed by old ids, which is why defaultAdjust looks it up with oldId
        // rather than the remapped dto id.
        context.addOldId(dto.getId());
        if (release) {
            Set<Long> releasedElements = (Set<Long>) context.getAttribute("releasedElements");
            if (releasedElements == null) {
                releasedElements = new HashSet<Long>();
                context.setAttribute("releasedElements", releasedElements);
            }
            releasedElements.add(dto.getId());
        }
    }

    /**
     * Adjust a store element DTO. Implemented by subclasses.
     *
     * @param context The import context
     * @param oldId   The old id for the dto
     * @param dto     the to be adjusted store element
     * @param release release flag
     */
    public abstract void adjustElement(ImportContext context, long oldId, StoreElementDTO dto, boolean release);

    /**
     * Appends a LANG child carrying the master language abbreviation and the attribute's value,
     * XML-normalised, as displayname; the source attribute stays on the node. Returns false and
     * changes nothing if there is no master language or the attribute is absent.
     */
    boolean createLangaugeInfoNodes(ImportContext context, StoreElementDTO dto, String attributeName) {
        LanguageDTO masterLang = context.getProjectMasterLanguage();
        if (masterLang != null && dto.getNode().hasAttribute(attributeName)) {
            String desc = dto.getNode().getAttribute(attributeName);
            dto.getNode().addChild(StoreUtil.parse("<LANG language=\"" + masterLang.getAbbreviation() +
                    "\" displayname=\"" + XmlUtilities.normalizeAttribute(desc) + "\"/>"));
            return true;
        }
        return false;
    }

    /**
     * Default adjust implementation. Remaps relationships (by means of
     * store tags) and changes permission descriptors.
     *
     * @param context The import context
     * @param oldId   The old id for the dto
     * @param dto     the store element to be adjusted
     * @param release release flag
     */
    public void defaultAdjust(ImportContext context, long oldId, StoreElementDTO dto, boolean release) {
        // Ids are remapped first, over the element's own node and its embedded children only,
        // because importStore detaches id-bearing descendants before calling adjust.
        replaceAttributes(context, dto.getNode());

        final Set<Long> releasedElements = (Set<Long>) context.getAttribute("releasedElements");

        // releaseRevision is only touched for projects that use release; otherwise any "release"
        // attribute is left on the node.
        if (context.getProject().useRelease()) {
            if (dto.getNode().hasAttribute("release")) {
                String attribute = dto.getNode().getAttribute("release");
                // "no" marks the element released only if it was seen in the release analysis
                // pass; "yes", which convertTree sets on stores, PAGENODE and MEDIANODE, means
                // released in the current revision. Any other value just drops the attribute
                // without setting releaseRevision.
                if ("no".equals(attribute)) {
                    // releasedElements is null if no element was ever analysed with release set;
                    // then no element counts as released.
                    if (releasedElements != null && releasedElements.contains(oldId)) {
                        dto.getNode().setAttribute("releaseRevision", Long.toString(context.getReleaseRevision().getId()));
                    } else {
                        dto.getNode().removeAttribute("releaseRevision");
                    }
                } else if ("yes".equals(attribute)) {
                    //set current revision
                    dto.getNode().setAttribute("releaseRevision", Long.toString(context.getCurrentRevision().getId()));
                }
                //remove the attribute
                dto.getNode().removeAttribute("release");
            } else {
                //set current revision
                dto.getNode().setAttribute("releaseRevision", Long.toString(context.getCurrentRevision().getId()));
            }
        }


        // Maps tag + '_' + new uid to the old uid; importStore stores it as a custom property once
        // the whole store is imported.
        Map<String, String> uidMappings = (Map<String, String>) context.getAttribute(getStoreName() + '_' + release + '_' + UID_MAPPINGS);
        if (uidMappings == null) {
            uidMappings = new HashMap<String, String>();
            context.setAttribute(getStoreName() + '_' + release + '_' + UID_MAPPINGS, uidMappings);
        }

        // Uids are made unique within a set keyed by storage type and mode, so stores sharing a
        // storage type also share the set of taken uids.
        if (StoreImpl.isUniqueIdentifierSupported(dto)) {
            UniqueAttribute ua = StoreImpl.getUniqueAttribute(dto);
            assert ua != null;
            String uidAttr = ua.getUidAttributeName();
            String key = "uid_" + ua.getStorageType() + '_' + release;
            Set<String> existingUids = (Set<String>) context.getAttribute(key);
            if (existingUids == null) {
                existingUids = new HashSet<String>();
                context.setAttribute(key, existingUids);
            }
            String oldUid = ua.getUid(dto);

            String uidBase = oldUid;
            // A store root exported without a uid gets the base "root"; the root ids are checked
            // against both the old and the new id.
            if (uidBase == null || uidBase.length() == 0) {
                Map<String, Long> rootIds = getStore2RootIds(context);
                if (rootIds.values().contains(oldId) || rootIds.values().contains(dto.getId())) {
                    uidBase = "root";
                }
            }
            String postFix = "";
            assert uidBase != null;
            // Everything from the first '@' is kept as a postfix and the counter goes before it.
            // Example: if "news@de" and "news_1@de" are taken, the loop yields "news_2@de".
            int indexOfAt = uidBase.indexOf('@');
            if (indexOfAt > -1) {
                postFix = uidBase.substring(indexOfAt);
                uidBase = uidBase.substring(0, indexOfAt);
            }

            String uid = uidBase + postFix;
            int i = 1;
            while (existingUids.contains(uid)) {
                uid = uidBase + '_' + i + postFix;
                i++;
            }
            existingUids.add(uid);

            // Only changed uids are written back and recorded, e.g. a PAGE renamed from "news" to
            // "news_1" adds "PAGE_news_1" -> "news".
            if (!uid.equals(oldUid)) {
                dto.getNode().setAttribute(uidAttr, uid);
                uidMappings.put(dto.getNode().getTag() + '_' + uid, oldUid);
            }
        }
    }

    /**
     * Recursively rewrites id references in node and all of its descendants: plain id attributes,
     * group ids in perm, workflowPerm entries and altpageref entries.
     */
    public static void replaceAttributes(ImportContext context, StoreNode node) {
        //replace ids
        for (String attributeName : REPLACE_ATTRIBUTES) {
            if (node.hasAttribute(attributeName)) {
                try {
                    long oldValue = Long.parseLong(node.getAttribute(attributeName));
                    long newValue = context.getNewId(oldValue);
                    node.setAttribute(attributeName, Long.toString(newValue));
                } catch (NumberFormatException e) {
                    // Non-numeric values are kept as they are; the continue only ends this
                    // iteration.
                    continue;
                }
            }
        }

        //permissions
        if (node.hasAttribute("perm")) {
            // Each entry is rebuilt as newId:value with the second value kept. Example: entries
            // (12,3) and (40,1) with 12->112 and 40->140 become "112:3,140:1".
            long[][] perms = Permission.getNodePermissions(node.getAttribute("perm"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < perms.length; i++) {
                long oldID = perms[i][0];
                long newID = context.getNewId(oldID);
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(newID).append(':').append(perms[i][1]);
            }
            node.setAttribute("perm", sb.toString());
        } else if (node.getTag().endsWith("STORE")) {
            // Store nodes without any perm attribute get a single entry for the project's everyone
            // group with the value 3.
            node.setAttribute("perm", context.getProject().getEveryoneGroup().getID() + ":" + 3);
        }

        //workflow permissions
        if (node.hasAttribute("workflowPerm")) {
            // Comma-separated entries, each further split on '-' by convertWorkflowPerm;
            // StringTokenizer drops empty entries, so ",," collapses.
            String oldPerm = node.getAttribute("workflowPerm");
            StringBuffer newPerm = new StringBuffer();
            String delim = "";
            StringTokenizer st = new StringTokenizer(oldPerm, ",");

            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                newPerm.append(delim).append(convertWorkflowPerm(context, token, "-"));
                delim = ",";
            }

            node.setAttribute("workflowPerm", newPerm.toString());
        }

        //alt page refs
        if (node.hasAttribute("altpageref")) {
            // Comma-separated entries, each converted by convertAltPageRef and rejoined with
            // commas; empty entries are dropped.
            String oldRefs = node.getAttribute("altpageref");
            StringBuilder newRefs = new StringBuilder();
            StringTokenizer st = new StringTokenizer(oldRefs, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();

                if (newRefs.length() > 0) {
                    newRefs.append(",");
                }

                newRefs.append(convertAltPageRef(context, token));
            }

            node.setAttribute("altpageref", newRefs.toString());
        }

        //recurse children
        for (StoreNode child : node.getChilds()) {
            replaceAttributes(context, child);
        }
    }

    /**
     * Convert a workflow permission into a new version (in case of id).
     *
     * @param context    The current import context
     * @param permission The workflow permission
     * @param delimiter  The delimiter
     * @return the converted workflow permission descriptor
     */
    static String convertWorkflowPerm(ImportContext context, String permission, String delimiter) {
        // Splits on delimiter; a token containing '+' is converted again with '+' as delimiter,
        // and a token starting with 'u' or 'g' followed by a number has that number remapped.
        // Example with 5->105 and 7->107: "u5+g7-x" becomes "u105+g107-x", as the one-character
        // "x" is copied verbatim.
        StringBuilder result = new StringBuilder();

        String delim = "";
        StringTokenizer st = new StringTokenizer(permission, delimiter);
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();

            if (token.length() > 1) {
                if (token.indexOf('+') != -1) {
                    //recursion
                    result.append(delim).append(convertWorkflowPerm(context, token, "+"));
                    delim = delimiter;
                } else {
                    char cmd = token.charAt(0);
                    String oldId = token.substring(1);

                    if (cmd == 'u' || cmd == 'g') {
                        try {
                            // continue skips the verbatim append below once the remapped id has
                            // been written.
                            result.append(delim).append(cmd).append(context.getNewId(Long.parseLong(oldId)));
                            delim = delimiter;
                            continue;
                        } catch (NumberFormatException e) {
                            //ignore here
                        }
                    }
                    // Reached for other command letters and for 'u'/'g' tokens whose rest is not a
                    // number; the token is copied unchanged.
                    result.append(delim).append(cmd).append(oldId);
                    delim = delimiter;
                }
            } else {
                result.append(delim).append(token);
                delim = delimiter;
            }
        }

        return result.toString();
    }

    /**
     * Remap a alt page ref descriptor.
     *
     * @param context    The import context
     * @param altpageref The page ref descriptor
     * @return converted pageref, if mapping was found, the old descriptor otherwise
     */
    static String convertAltPageRef(ImportContext context, String altpageref) {
        // Splits at the first ':'; the part before is kept and the part after is remapped.
        // Example: "t:12" with 12->112 becomes "t:112". Entries without ':' are returned
        // unchanged, and unparsable ids are logged and returned unchanged.
        int i = altpageref.indexOf(':');
        if (i != -1) {
            String time = altpageref.substring(0, i);
            String oldId = altpageref.substring(i + 1);

            try {
                return time + ':' + context.getNewId(Long.parseLong(oldId));
            } catch (NumberFormatException e) {
                Logging.logError("Error parsing pageref id: " + oldId, e, LOGGER);
                return altpageref;
            }
        }

        return altpageref;
    }

    /**
     * Checks per context whether an entry name was already analysed; addAnalyzed records it, and
     * the same pattern applies to the transferred helpers below.
     */
    boolean alreadyAnalyzed(ImportContext context, String entryName) {
        Set<String> analyzed = (Set<String>) context.getAttribute(ANALYZED_STORES);
        if (analyzed == null) {
            analyzed = new HashSet<String>();
            context.setAttribute(ANALYZED_STORES, analyzed);
        }
        return analyzed.contains(entryName);
    }

    void addAnalyzed(ImportContext context, String entryName) {
        Set<String> analyzed = (Set<String>) context.getAttribute(ANALYZED_STORES);
        if (analyzed == null) {
            analyzed = new HashSet<String>();
            context.setAttribute(ANALYZED_STORES, analyzed);
        }
        analyzed.add(entryName);
    }

    boolean alreadyTransferred(ImportContext context, String entryName) {
        Set<String> transferred = (Set<String>) context.getAttribute(TRANSFERRED_STORES);
        if (transferred == null) {
            transferred = new HashSet<String>();
            context.setAttribute(TRANSFERRED_STORES, transferred);
        }
        return transferred.contains(entryName);
    }

    void addTransferred(ImportContext context, String entryName) {
        Set<String> transferred = (Set<String>) context.getAttribute(TRANSFERRED_STORES);
        if (transferred == null) {
            transferred = new HashSet<String>();
            context.setAttribute(TRANSFERRED_STORES, transferred);
        }
        transferred.add(entryName);
    }

    public void analyseStore(ImportContext context, String storeType, String xml, boolean release) {
        // Filled here only in current mode, with the root's pre-import id per store type;
        // importStore and defaultAdjust read it later.
        final Map<String, Long> rootIds = getStore2RootIds(context);

        final StoreNode rootNode = StoreUtil.parse(xml);
        final List<StoreNode> idNodes = new ArrayList<StoreNode>();

        //add root node
        if (rootNode.hasId()) {
            idNodes.add(rootNode);
            // Only the current pass records the root id, so the release pass cannot overwrite the
            // value that importStore aligns release roots to.
            if (!release) {
                rootIds.put(storeType, rootNode.getId());
            }
        } else {
            throw new IllegalArgumentException("Root node has no id!");
        }

        //convert tree to new format
        convertTree(context, rootNode);

        // addAllIdNodes skips the root itself, which was added first above, so the root's DTO
        // comes first.
        addAllIdNodes(idNodes, rootNode);

        //convert parsed id nodes to data base DTO's
        final List<StoreElementDTO> elementDTOs = new ArrayList<StoreElementDTO>(idNodes.size());
        for (StoreNode node : idNodes) {
            long id = node.getId();
            // The root gets -1; other nodes climb past id-less wrapper nodes to the nearest
            // ancestor that has an id.
            long parentId = -1;
            StoreNode parent = node.getParent();
            while (parent != null && !parent.hasId()) {
                parent = parent.getParent();
            }
            if (parent != null) {
                parentId = parent.getId();
            }
            List<StoreNode> childs = node.getChilds();
            List<Long> childIds = new ArrayList<Long>(childs.size());
            for (StoreNode child : childs) {
                long childId = child.getId();
                // Children without an id are not elements of their own and stay embedded in their
                // parent's node, but id nodes nested inside them are listed.
                if (childId != -1) {
                    childIds.add(childId);
                } else {
                    addChildIds(childIds, child);
                }
            }
            elementDTOs.add(new StoreElementDTO(parentId, id, childIds, node));
        }

        //remove all parents
        for (StoreNode node : idNodes) {
            StoreNode parent = node.getParent();
            if (parent != null) {
                parent.removeChild(node);
                node.setParent(null);
            }
        }

        //analyse elements
        for (StoreElementDTO elementDTO : elementDTOs) {
            // Analysis sees the nodes with their exported ids unchanged, unlike importStore.
            analyseElement(context, elementDTO, release);
        }

        //cleanup
        idNodes.clear();
        elementDTOs.clear();
    }

    /**
     * Context-wide map from store type to the root id recorded during current-mode analysis.
     */
    Map<String, Long> getStore2RootIds(final ImportContext context) {
        Map<String, Long> rootIds = (Map<String, Long>) context.getAttribute("storeRootIds");
        if (rootIds == null) {
            rootIds = new HashMap<String, Long>();
            context.setAttribute("storeRootIds", rootIds);
        }
        return rootIds;
    }

    public void importStore(ImportContext context, de.galbevo.firstspirit.server.storemanagement.Store store, String xml, boolean release) throws IOException {
        // Elements go into the release revision or the current revision according to the mode.
        final Revision revision = release ? context.getReleaseRevision() : context.getCurrentRevision();
        final Map<String, Long> rootIds = getStore2RootIds(context);

        final StoreNode rootNode = StoreUtil.parse(xml);
        final List<StoreNode> idNodes = new ArrayList<StoreNode>();

        //add root node
        if (rootNode.hasId()) {
            idNodes.add(rootNode);
            // In release mode a root id differing from the current root is replaced before
            // remapping, so both revisions end up with the same root element id.
            if (release && rootIds.containsKey(store.getStoreType())) {
                long currentId = rootIds.get(store.getStoreType());
                if (rootNode.getId() != currentId) {
                    context.log("Warning: " + store.getStoreType() + " root node ID mismatch, using current id (current=" + currentId + " release=" + rootNode.getId() + ')');
                    rootNode.setAttribute("id", String.valueOf(currentId));
                }
            }
        } else {
            throw new IllegalArgumentException("Root node has no id!");
        }

        //convert tree to new format
        convertTree(context, rootNode);

        addAllIdNodes(idNodes, rootNode);

        //adjust ids for nodes with id
        final Map<Long, Long> ids = new HashMap<Long, Long>();
        for (StoreNode node : idNodes) {
            long oldId = node.getId();
            long newId = context.getNewId(oldId);
            // From here on getId returns new ids, so the parent and child ids in the DTOs built
            // below are already remapped.
            node.setAttribute("id", Long.toString(newId));
            ids.put(newId, oldId);
        }

        //convert nodes to data base DTO's
        final List<StoreElementDTO> elementDTOs = new ArrayList<StoreElementDTO>(idNodes.size());
        for (StoreNode node : idNodes) {
            long id = node.getId();
            long parentId = -1;
            StoreNode parent = node.getParent();
            while (parent != null && !parent.hasId()) {
                parent = parent.getParent();
            }
            if (parent != null) {
                parentId = parent.getId();
            }
            List<StoreNode> childs = node.getChilds();
            List<Long> childIds = new ArrayList<Long>(childs.size());
            for (StoreNode child : childs) {
                long childId = child.getId();
                if (childId != -1) {
                    childIds.add(childId);
                } else {
                    addChildIds(childIds, child);
                }
            }
            elementDTOs.add(new StoreElementDTO(parentId, id, childIds, node));
        }

        //remove all parents
        for (StoreNode node : idNodes) {
            StoreNode parent = node.getParent();
            if (parent != null) {
                parent.removeChild(node);
                node.setParent(null);
            }
        }

        // The root element id is set only in the current pass; release import relies on the root
        // id having been aligned above.
        if (!release) {
            store.setRootElementId(revision.getId(), rootNode.getId());
        }

        //import elements
        for (StoreElementDTO elementDTO : elementDTOs) {
            // Each element is adjusted right before it is imported. Uid deduplication in
            // defaultAdjust therefore depends on this order, with earlier elements keeping their
            // uid.
            adjustElement(context, ids.get(elementDTO.getId()), elementDTO, release);
            store.importElement(revision.getId(), elementDTO);
        }

        // Same key that defaultAdjust writes to; written after all elements so the map is complete
        // for this store and mode.
        final String uidMapKey = getStoreName() + '_' + release + '_' + UID_MAPPINGS;
        final Map<String, String> uidMappings = (Map<String, String>) context.getAttribute(uidMapKey);
        if (uidMappings != null) {
            setCustomProperties(context, uidMapKey, uidMappings, release);
        }

        // The link template map is filled by convertTree for any store but is written only by the
        // template store handler.
        if (getStoreType() == Store.Type.TEMPLATESTORE) {
            final Map<String, String> linkTemplateNames = (Map<String, String>) context.getAttribute("ImportLinkTemplateNames");
            if (linkTemplateNames != null) {
                setCustomProperties(context, "ImportLinkTemplateNames", linkTemplateNames, release);
            }
        }

        //cleanup
        idNodes.clear();
        elementDTOs.clear();
    }

    /**
     * Writes the map as key=value lines into a project custom properties file named name in the
     * revision of the given mode; an IOException is rethrown as IOError.
     */
    private static void setCustomProperties(ImportContext context, String name, Map<String, String> properties, boolean release) {
        try {
            ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
            File file = repositoryManager.getCreateFile(
                    context.getProject().getID(),
                    (release ? context.getReleaseRevision() : context.getCurrentRevision()).getStorageRevision(),
                    Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name),
                    1);
            StringBuilder content = new StringBuilder();
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                content.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            repositoryManager.setContent(context.getProject().getID(), file, content.toString());
        } catch (IOException e) {
            throw new IOError("Error setting project custom properties - " + e, e);
        }
    }

    /**
     * Convert a parsed tree to the current format. Removes PROJECT_PAGE and PROJECTTASKS nodes,
     * converts PAGEGROUP ids and DOCGROUP links and qualifies the uids of link templates and
     * schema tables with the uid of their parent.
     *
     * @param context The import context
     * @param node    The root node of the tree to convert
     */
    static void convertTree(ImportContext context, StoreNode node) {
        // Shared for the whole import; maps qualified link template uids to the link template's
        // new id as a string.
        Map<String, String> linkTemplateNames = (Map<String, String>) context.getAttribute("ImportLinkTemplateNames");
        if (linkTemplateNames == null) {
            linkTemplateNames = new HashMap<String, String>();
            context.setAttribute("ImportLinkTemplateNames", linkTemplateNames);
        }

        //sort site store nodes by position
        if ("SITESTORE".equals(node.getTag())) {
            sortSiteStoreChilds(node);
        }

        //mark stores, page nodes and media nodes as released
        if (node.getTag().endsWith("STORE") || node.getTag().equals("PAGENODE") || node.getTag().equals("MEDIANODE")) {
            node.setAttribute("release", "yes");
        }

        // Removals and additions are collected and applied after the loop so the children list is
        // not modified while it is being iterated.
        final List<StoreNode> toDelete = new ArrayList<StoreNode>();
        final List<StoreNode> toAdd = new ArrayList<StoreNode>();
        for (StoreNode child : node.getChilds()) {
            if ("PROJECT_PAGE".equals(child.getTag())) {
                //copy all attributes from PROJECT_PAGE element
                StoreNode settings = child.getParent();
                settings.clearAttributes();
                for (Map.Entry<String, String> entry : child.getAttributes().entrySet()) {
                    settings.setAttribute(entry.getKey(), entry.getValue());
                }

                //do not recurse; remove the project page
                toDelete.add(child);
                continue;
            } else if ("PROJECTTASKS".equals(child.getTag())) {
                //do not recurse; remove the project tasks
                toDelete.add(child);
                continue;
            } else if ("PAGEGROUP".equals(child.getTag()) && child.hasAttribute("id")) {
                // The group's id moves to pagegrpid, which is listed in REPLACE_ATTRIBUTES and is
                // therefore remapped later.
                child.setAttribute("pagegrpid", child.getAttribute("id"));
                child.removeAttribute("id");
            } else if ("SITENODE".equals(child.getTag())) {
                sortSiteStoreChilds(child);
            } else if ("DOCGROUP".equals(node.getTag()) && "LINK".equals(child.getTag())) {
                // The LINK is replaced by a DOCLINK with the same attributes minus id, appended to
                // the DOCGROUP after the loop; the removed LINK is still recursed below.
                child.removeAttribute("id");
                toAdd.add(new StoreNode(node, "DOCLINK", child.getAttributes()));
                toDelete.add(child);
            } else if ("LINKTEMPLATEFOLDER".equals(node.getTag()) && !node.hasAttribute("alias")) {
                //template folder without alias
                node.setAttribute("alias", node.getAttribute("name"));
            }

            // A link template or schema table uid is qualified with its parent's uid, e.g. folder
            // "links" and template "ext" give "links.ext".
            if (("LINKTEMPLATEFOLDER".equals(node.getTag()) && "LINKTEMPLATE".equals(child.getTag())) ||
                    ("SCHEMA".equals(node.getTag()) && ("TABLE".equals(child.getTag())))) {
                UniqueAttribute uaFolder = StoreImpl.getUniqueAttribute(node.getTag());
                UniqueAttribute uaTemplate = StoreImpl.getUniqueAttribute(child.getTag());
                if (uaTemplate != null && uaFolder != null) {
                    String oldFolderUid = uaFolder.getUid(node);
                    String oldTemplateUid = uaTemplate.getUid(child);
                    String uid = oldFolderUid + '.' + oldTemplateUid;
                    child.setAttribute(uaTemplate.getUidAttributeName(), uid);

                    if ("LINKTEMPLATE".equals(child.getTag())) {
                        // Uses getNewId on the child's still-exported id, so the stored value is
                        // the id the template will have after import.
                        linkTemplateNames.put(uid, String.valueOf(context.getNewId(child.getId())));
                    }
                }
            }

            // Children are converted after their own uid was qualified; the loop never reaches
            // this point for PROJECT_PAGE and PROJECTTASKS.
            convertTree(context, child);
        }

        for (StoreNode sn : toDelete) {
            StoreNode parent = sn.getParent();
            if (parent != null) {
                parent.removeChild(sn);
            }
        }

        for (StoreNode newChild : toAdd) {
            StoreNode parent = newChild.getParent();
            if (parent != null) {
                parent.addChild(newChild);
            }
        }
    }

    /**
     * Reorders children by position via a copy, since clearing the children first would lose the
     * list. Collections.sort is stable, so nodes the comparator ranks equal keep their order.
     */
    private static void sortSiteStoreChilds(StoreNode node) {
        final List<StoreNode> sortedChilds = new ArrayList<StoreNode>(node.getChilds());
        Collections.sort(sortedChilds, new SiteStoreComparator());
        node.clearChilds();
        for (StoreNode sn : sortedChilds) {
            node.addChild(sn);
        }
    }

    /**
     * Adds all ID bearing nodes to a given list.
     *
     * @param result   The list to fill
     * @param rootNode The root node
     */
    private static void addAllIdNodes(List<StoreNode> result, StoreNode rootNode) {
        // Pre-order, depth-first collection of all id-bearing descendants, descending through
        // id-less nodes as well; the root itself is not added.
        final List<StoreNode> childs = rootNode.getChilds();
        for (StoreNode child : childs) {
            if (child.hasId()) {
                result.add(child);
            }
            addAllIdNodes(result, child);
        }
    }

    /**
     * Adds the ids of the ID bearing nodes nested in nodes without an id.
     */
    private static void addChildIds(List<Long> result, StoreNode node) {
        // Descends through id-less nodes but stops at each id-bearing node, whose own children are
        // listed in its own DTO.
        for (StoreNode child : node.getChilds()) {
            if (child.hasId()) {
                result.add(child.getId());
            } else {
                addChildIds(result, child);
            }
        }
    }

    protected de.galbevo.firstspirit.server.storemanagement.Store getStore(ImportContext context, String storeType) throws IOException {
        // Looks up the manager by the name "StoreManager" and casts it, unlike
        // setCustomProperties, which looks up by class.
        ServerStoreManager storeManager = (ServerStoreManager) context.getManager("StoreManager");
        return storeManager.getStore(context.getProject().getID(), storeType);
    }

    private static class SiteStoreComparator implements Comparator<StoreNode> {
        /**
         * Two numeric positions order ascending, e.g. "2" before "5" (result -3); if parsing
         * fails, the error is logged and the presence rules below return 0. A node with a position
         * sorts before one without, and two without compare equal.
         */
        public int compare(StoreNode node1, StoreNode node2) {
            if (node1.hasAttribute("position") && node2.hasAttribute("position")) {
                try {
                    return Integer.parseInt(node1.getAttribute("position")) -
                            Integer.parseInt(node2.getAttribute("position"));
                } catch (NumberFormatException e) {
                    Logging.logError("Error parsing position: " + node1.getAttribute("position") + ' ' + node2.getAttribute("position"), e, LOGGER);
                }
            }

            if (node1.hasAttribute("position") && !node2.hasAttribute("position")) {
                return -1;
            } else if (!node1.hasAttribute("position") && node2.hasAttribute("position")) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
