/*
 * Offers code completion and uid reference lookup for XML form-definition text at a caret
 * position. The tokenizer superclass finds the node at the caret, and getCurrentPosition turns its
 * parent chain into GomNode objects, each with a GomNodeDoc tree built from the GomInspector's
 * documentation. suggest then picks one mode: attribute names, attribute values, a closing tag, or
 * child elements. Each mode produces SuggestionContent edits with cursor placeholders, and these
 * are sorted non-deprecated first. findReference builds live GOM elements from the node path and
 * resolves a uid through the store agents. Apart from the per-class cache of GomSuggester
 * instances, all node and documentation state is rebuilt on every call.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomAttributeDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElementDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHandler;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInspector;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPolymorphic;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomRemoteProjectProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSuggester;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTypeDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidTypeProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValueDoc;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsEmployer;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.module.NoSuchComponentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FormDefinitionSuggester extends XmlSuggestionsTokenizer implements Suggester {

    /**
     * The class object serves as the logging key for the debug messages written when suggester or
     * mixin lookups fail.
     */
    private static final Class<FormDefinitionSuggester> LOGGER = FormDefinitionSuggester.class;

    /**
     * Passed to isKindSupported while building documentation trees; form elements unsupported by
     * this kind are dropped together with their subtrees. A null constructor argument falls back
     * to DATA.
     */
    private final GomModule.Kind _kind;
    private final GomInspector _inspector;
    private final SpecialistsBroker _specialistsBroker;
    /**
     * Caches one GomSuggester per class, created with its no-argument constructor on first use and
     * reused for every later value suggestion of that type.
     */
    private final Map<Class<? extends GomSuggester>, GomSuggester> _suggesters;

    /**
     * Creates a from definition suggester of the specified output type.
     *
     * @param kind the kind of elements
     * @param broker the specialists broker
     */
    public FormDefinitionSuggester(final GomModule.Kind kind, final SpecialistsBroker broker) {
        this._kind = kind != null ? kind : GomModule.Kind.DATA;
        this._specialistsBroker = broker;
        this._inspector = new GomInspector(_specialistsBroker);
        this._suggesters = new ConcurrentHashMap<>();
    }

    /**
     * Picks a mode from the caret's place inside the node being typed. Suppose position.start is
     * the index of '<' and the name has length n. If the node resolved to documentation, a caret
     * inside an attribute gives name or value suggestions, and a caret past start + 1 + n but
     * outside every attribute gives all missing attributes. If the node has no documentation, an
     * ending node gets a close tag, and a caret at exactly start + 1 + n gets child-element
     * suggestions from the parent.
     */
    @Override
    public List<Suggestion> suggest(final String text, final int caret) {
        final GomNode position = getCurrentPosition(text, caret);
        final List<Suggestion> suggestions = new ArrayList<>();

        if (position != null && position.typing) {
            if (position.doc != null) {
                // Example: for "<CMS_INPUT " with start 0, the name ends at 10, so caret 11 is
                // past the name; it stays "void" unless some attribute span covers the caret.
                boolean invoid = caret > position.start + 1 + position.name.length();
                for (final XmlAttribute attr : position.attributes) {
                    if (caret < attr.start || caret > attr.end) {
                        continue;
                    }
                    invoid = false;
                    // The caret sits right after an attribute name that has no value yet, so the
                    // name is the prefix to complete. Only the first attribute whose span covers
                    // the caret is examined, because of the break below.
                    if (caret == attr.start + attr.name.length() && attr.value == null) {
                        // attribute suggestion
                        appendAttributeSuggestions(suggestions, position, attr.name);
                    } else if (attr.value != null && caret == attr.end - 1) {
                        appendValueSuggestions(suggestions, position, attr);
                    }
                    break;
                }
                if (invoid) {
                    appendAttributeSuggestions(suggestions, position, "");
                }
            } else if (position.ending) {
                appendEndSuggestion(suggestions, position);
            } else if (caret == position.start + 1 + position.name.length()) {
                // Reached only when the typed name resolved to no documentation, which is the case
                // while a name is still a partial prefix; the candidates come from the parent's
                // children.
                appendChildSuggestions(suggestions, position, text);
            }
            if (!suggestions.isEmpty()) {
                Collections.sort(suggestions, new GomSuggestionSorter());
            }
        }
        return suggestions;
    }

    /**
     * Returns an ElementReferenceString for the store element named by the uid at the caret, or
     * null. The highlighted span is the whole node, or only the attribute when that attribute's
     * value carries the uid.
     */
    @Override
    public ReferenceString findReference(final String text, final int caret) {
        final GomNode position = getCurrentPosition(text, caret);
        if (position == null) {
            return null;
        }
        int selectionStart = position.start;
        int selectionLength = position.end - position.start;
        // Element chain from the caret node upward, leaf first, stopping at the first form element
        // or editor provider.
        final List<GomElement> gomElementPath = getGomElementPath(position);
        final List<Object> path = new ArrayList<>();

        if (!gomElementPath.isEmpty()) {
            final GomElement leaf = gomElementPath.get(0);
            // An attribute value is placed ahead of the elements, so findGomElement, which returns
            // the first match in list order, prefers it over the leaf and the leaf over its
            // ancestors.
            XmlAttribute attribute = getAttributeAtCaret(position, caret);
            if (attribute != null) {
                Object value = getGomElementAttribute(leaf, attribute.name);
                if (value instanceof GomUidProviding) {
                    path.add(value);
                    selectionStart = attribute.start;
                    selectionLength = attribute.end - attribute.start;
                }
            }
        }
        path.addAll(gomElementPath);

        // The uid, its uid type and any remote project name are each looked up separately along
        // the same path, so they may come from different entries.
        final GomUidProviding gomUid = findGomElement(path, GomUidProviding.class);
        if (gomUid != null) {
            final String uid = gomUid.getUid();
            if (uid != null && !uid.isEmpty()) {
                final GomUidTypeProviding gomUidType = findGomElement(path, GomUidTypeProviding.class);
                if (gomUidType != null) {
                    final IDProvider.UidType uidType = gomUidType.getUidType();
                    if (uidType != null) {
                        SpecialistsBroker broker = _specialistsBroker;
                        final GomRemoteProjectProviding gomRemoteName = findGomElement(path, GomRemoteProjectProviding.class);
                        if (gomRemoteName != null) {
                            final String remoteName = gomRemoteName.getRemoteProjectName();
                            if (remoteName != null) {
                                // A remote project name swaps in that project's broker; if
                                // getBroker yields null, no reference is returned.
                                broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(remoteName);
                            }
                        }
                        if (broker != null) {
                            final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
                            final IDProvider element = storeAgent.getStore(uidType.getStoreType())
                                    .getStoreElement(uid, uidType);
                            if (element != null) {
                                return new ElementReferenceString(selectionStart, selectionLength, element);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry in path order that is an instance of the type, checking each entry's
     * mixins right after the entry itself; null when none matches.
     */
    private <T> T findGomElement(final List<?> path, final Class<T> type) {
        for (final Object gom : path) {
            if (type.isAssignableFrom(gom.getClass())) {
                return type.cast(gom);
            }
            if (gom instanceof GomPolymorphic) {
                // also search the mixins of polymorphic elements
                for (final GomElement mixin : ((GomPolymorphic) gom).getMixins()) {
                    if (type.isAssignableFrom(mixin.getClass())) {
                        return type.cast(mixin);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads an attribute's current value through the GOM meta model of the element's class, or
     * returns null when that class declares no attribute with this name.
     */
    private Object getGomElementAttribute(final GomElement gom, final String attributeName) {
        final GomHandler.MetaElement metaElement = GomHandler.MetaElement.createMetaElement(gom.getGomElementTag(), gom.getClass(), _specialistsBroker);
        GomHandler.MetaAttribute attribute = metaElement.getAttribute(attributeName);
        if (attribute != null) {
            return attribute.getValue(gom);
        }
        return null;
    }

    /**
     * Same span test as in suggest (start and end both inclusive), but it applies only to
     * documented nodes that are being typed.
     */
    private XmlAttribute getAttributeAtCaret(final GomNode node, final int caret) {
        if (node != null && node.typing && node.doc != null) {
            for (XmlAttribute attr : node.attributes) {
                if (caret >= attr.start && caret <= attr.end) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Each node up the chain is turned into a configured GomElement. The walk stops at the first
     * undocumented node, at a null element, or after adding the first GomFormElement or
     * GomEditorProvider, which bounds the chain to one form field.
     */
    private List<GomElement> getGomElementPath(GomNode node) {
        final List<GomElement> path = new ArrayList<>();
        for (; node != null && node.doc != null; node = node.parent) {
            final GomElement gom = createAndConfigureElement(node);
            if (gom == null) {
                break;
            }
            path.add(gom);
            // The boundary element itself is still included in the path.
            if (gom instanceof GomFormElement || gom instanceof GomEditorProvider) {
                break;
            }
        }
        return path;

    }

    /**
     * Appends the close tag of current element (acts on <code>&lt;/</code>).
     *
     * @param suggestions the list of results
     * @param position    the current position
     */
    public void appendEndSuggestion(final List<Suggestion> suggestions, final GomNode position) {
        // position.name holds the text typed after "</". The nearest ancestor whose name starts
        // with it, ignoring case, is the one completed, and later matches are ignored. Example:
        // "</CMS_IN" inside an open CMS_INPUT replaces the six typed characters with "CMS_INPUT>".
        GomNode parent = position.parent;
        while (parent != null) {
            final String name = parent.name;
            if (!StringUtil.startsWithIgnoreCase(name, position.name)) {
                parent = parent.parent;
                continue;
            }
            final GomValueDoc valueDoc = new GomValueDoc(name, "", null, false);
            final SuggestionContent completion = new SuggestionContent();
            // A negative relative offset makes the completion overwrite the prefix that was
            // already typed.
            completion.setRelative(-position.name.length());
            completion.append(name);
            completion.append(">");
            suggestions.add(suggestion(valueDoc, completion));
            break;
        }
    }

    private void appendChildSuggestions(final List<Suggestion> suggestions, final GomNode position, final String text) {
        if (position.parent == null || position.parent.doc == null) {
            // no parent to take children suggestions from
            return;
        }
        // children, typing <+ child
        final List<GomNodeDoc> children = new ArrayList<>(position.parent.doc.children);
        for (final GomNodeDoc entry : children) {
            if (StringUtil.startsWithIgnoreCase(entry.peer.getName(), position.name)) {
                // A conditional child is offered only when the parent carries the condition
                // attribute with the expected value, compared ignoring case; a missing attribute
                // excludes it.
                if (entry.peer.getCondition() != null && entry.peer.getConditionAttribute() != null) {
                    final XmlAttribute positionConAttr = position.parent.getAttribute(entry.peer.getConditionAttribute());
                    if (positionConAttr == null || !entry.peer.getCondition().equalsIgnoreCase(positionConAttr.value)) {
                        continue;
                    }
                }
                if (!isGomNode(entry.peer.getRealization())) {
                    // suggesting only real GomNode subtypes
                    continue;
                }
                // Takes the text from the line start up to '<'; when there is no earlier newline,
                // lastIndexOf yields -1 and the substring starts at 0. Example: "    <CMS" gives "
                // ", which is reused as indentation for the nested lines and the closing tag.
                final String substring = text.substring(text.lastIndexOf('\n', position.start) + 1, position.start);
                String indentation = "";
                if (substring.matches("\\s*")) {
                    // looks like there was only whitespace before, we can use that
                    indentation = substring;
                }
                suggestions.add(suggestion(entry.peer, getGomSuggestion(entry, position, indentation)));
            }
        }
    }

    private void appendAttributeSuggestions(final List<Suggestion> suggestions, final GomNode position, final String name) {
        // Attributes already present on the element are skipped, so each one is offered at most
        // once.
        for (final GomAttributeDoc attrdoc : position.doc.attributes) {
            if (StringUtil.startsWithIgnoreCase(attrdoc.getName(), name)
                    && position.getAttribute(attrdoc.getName()) == null) {
                // Conditions are checked against the element's own attributes, unlike child
                // conditions, which use the parent's.
                if (attrdoc.getCondition() != null && attrdoc.getConditionAttribute() != null) {
                    final XmlAttribute positionConAttr = position.getAttribute(attrdoc.getConditionAttribute());
                    if (positionConAttr == null || !attrdoc.getCondition().equalsIgnoreCase(positionConAttr.value)) {
                        continue;
                    }
                }
                final SuggestionContent completion = new SuggestionContent();
                completion.setRelative(-name.length());
                completion.append(attrdoc.getName() + "=\"");
                // For enumerated types the cursor is left empty between the quotes so value
                // suggestions can follow. Otherwise a non-empty default is inserted with no
                // cursor, and with no default the cursor is placed.
                if (attrdoc.getType() != null && attrdoc.getType().getValues() != null) {
                    completion.addCursor();
                } else if (attrdoc.getDefaultValue() != null && !attrdoc.getDefaultValue().isEmpty()) {
                    completion.append(attrdoc.getDefaultValue());
                } else {
                    completion.addCursor();
                }
                completion.append('\"');
                suggestions.add(suggestion(attrdoc, completion));
            }
        }
    }

    /**
     * Completes the partly typed value in attr.value. Documented enumerated values are used first.
     * Only when the type lists none is the attribute's GomSuggester asked.
     */
    private void appendValueSuggestions(final List<Suggestion> suggestions, final GomNode node, final XmlAttribute attr) {
        // Matches the name exactly and case-sensitively, and it also sees attributes merged in
        // from dynamic mixins.
        final GomAttributeDoc attributeDoc = node.getAttributeDoc(attr.name);
        if (attributeDoc != null && attributeDoc.getType() != null) {
            final List<GomValueDoc> values = attributeDoc.getType().getValues();
            if (values != null) {
                for (final GomValueDoc value : values) {
                    if (StringUtil.startsWithIgnoreCase(value.getName(), attr.value)) {
                        final SuggestionContent completion = new SuggestionContent();
                        completion.setRelative(-attr.value.length());
                        completion.append(value.getName());
                        suggestions.add(suggestion(value, completion));
                    }
                }
            } else {
                // try to use special suggester if predefined values are not available
                final Class<? extends GomSuggester> suggesterType = attributeDoc.getSuggester();
                // Attributes with neither enumerated values nor a suggester class get no value
                // suggestions.
                if (suggesterType != null) {
                    try {
                        if (!_suggesters.containsKey(suggesterType)) {
                            _suggesters.put(suggesterType, suggesterType.newInstance());
                        }
                        // The suggester sees an element configured from the node's current
                        // attributes and inner text, so its proposals can depend on what has been
                        // typed so far.
                        final GomElement element = createAndConfigureElement(node);
                        final GomSuggester suggester = _suggesters.get(suggesterType);
                        final List<GomSuggester.Suggestion> suggesterSuggestions =
                                suggester.getSuggestions(new CompletionContext(element, _specialistsBroker));
                        for (final GomSuggester.Suggestion suggestion : suggesterSuggestions) {
                            final String value = suggestion.getValue();
                            if (StringUtil.startsWithIgnoreCase(value, attr.value)) {
                                final GomValueDoc valueDoc = new GomValueDoc(suggestion.getValue(),
                                        suggestion.getDescription(), null, suggestion.isDeprecated());
                                final SuggestionContent completion = new SuggestionContent();
                                completion.setRelative(-attr.value.length());
                                completion.append(value);
                                suggestions.add(suggestion(valueDoc, completion));
                            }
                        }
                    } catch (IllegalStateException | IllegalAccessException | InstantiationException ex) {
                        // Suggestions added before the failure stay in the list; the rest of this
                        // suggester's results are dropped.
                        Logging.logDebug(ex.getMessage(), LOGGER);
                    }
                }
            }
        }
    }

    /**
     * Wraps appendGomSuggestion in a fresh SuggestionContent for one top-level child entry.
     */
    private SuggestionContent getGomSuggestion(final GomNodeDoc entry, final GomNode position, final String indentation) {
        final SuggestionContent suggestion = new SuggestionContent();
        appendGomSuggestion(suggestion, entry, position, indentation);
        return suggestion;
    }

    /**
     * Builds a full element skeleton. With a position, it overwrites the typed name; with null, it
     * is a nested mandatory child placed on a new line. Example: a mandatory attribute "name"
     * without default and no mandatory children gives name then ` name="` MANDATORY-cursor `">`
     * CHILD_NODE-cursor, newline, indentation and the closing tag.
     */
    private void appendGomSuggestion(final SuggestionContent sugg, final GomNodeDoc entry, final GomNode position, final String indentation) {
        if (position != null) {
            sugg.setRelative(-position.name.length());
            sugg.append(entry.peer.getName());
        } else {
            // nested child: start a new indented line with the opening tag
            sugg.append('\n');
            sugg.append(indentation);
            sugg.append('<');
            sugg.append(entry.peer.getName());
        }
        // collect all attributes for use with condition attributes
        final Map<String, String> attributes = new HashMap<>();
        // Only mandatory attributes and attributes with an implied value are written out; optional
        // ones are left for attribute completion.
        for (final GomAttributeDoc attr : entry.attributes) {
            // The value priority is a non-empty default, then a non-empty implied value, then a
            // cursor whose type says whether the value is required.
            if (!attr.isMandatory() && attr.getImpliedValue() == null) {
                continue;
            }
            sugg.append(' ');
            sugg.append(attr.getName());
            sugg.append("=\"");
            if (attr.getDefaultValue() != null && !attr.getDefaultValue().isEmpty()) {
                sugg.append(attr.getDefaultValue());
                attributes.put(attr.getName(), attr.getDefaultValue());
            } else {
                if (attr.getImpliedValue() != null && !attr.getImpliedValue().isEmpty()) {
                    sugg.append(attr.getImpliedValue());
                    attributes.put(attr.getName(), attr.getImpliedValue());
                } else {
                    if (attr.isMandatory()) {
                        sugg.addCursor(SuggestionContent.CursorType.MANDATORY);
                    } else {
                        sugg.addCursor(SuggestionContent.CursorType.IMPLIED_BUT_EMPTY);
                    }
                    // An attribute left as a cursor is recorded as the empty string, so a child
                    // condition on it matches only an empty condition value.
                    attributes.put(attr.getName(), "");
                }
            }
            sugg.append('\"');
        }
        sugg.append('>');
        // An element is treated as a leaf only when it has no documented children and no embedded
        // XML; either one forces the child section below.
        if (entry.children.isEmpty() && !entry.peer.hasEmbeddedXml()) {
            // leaf element. Things are done.
        } else {
            // complex element: append its mandatory children whose conditions are met
            boolean childAppended = false;
            // Mandatory children are added recursively with two more spaces of indentation. Their
            // conditions are checked against the attribute values written above, and a missing key
            // compares as null and fails.
            for (final GomNodeDoc child : entry.children) {
                if (child.peer.isMandatory() && isGomNode(child)) {
                    final String conditionValue = child.peer.getCondition();
                    final String conditionAttribute = child.peer.getConditionAttribute();
                    if (conditionValue == null || conditionAttribute == null
                            || conditionValue.equalsIgnoreCase(attributes.get(conditionAttribute))) {
                        childAppended = true;
                        appendGomSuggestion(sugg, child, null, indentation + "  ");
                    }
                }
            }
            // A CHILD_NODE cursor marks where the user is expected to add content when no
            // mandatory child was generated.
            if (!childAppended) {
                // no mandatory child was appended,
                // so add a placeholder for a child node.
                sugg.addCursor(SuggestionContent.CursorType.CHILD_NODE);
            }
        }
        // The closing tag goes on its own line at the element's indentation, for leaf elements
        // too.
        sugg.append('\n');
        sugg.append(indentation);
        sugg.append("</");
        sugg.append(entry.peer.getName());
        sugg.append('>');
    }

    /**
     * True when the child's documented realization class implements GomElement.
     */
    private boolean isGomNode(final GomNodeDoc child) {
        return isGomNode(child.peer.getRealization());
    }

    /**
     * Checks whether the realization is a {@link GomElement} type.
     */
    private boolean isGomNode(final Class<?> realization) {
        // Realizations that are not GomElement subtypes are never offered as children and never
        // generated as mandatory children.
        return GomElement.class.isAssignableFrom(realization);
    }

    /**
     * Looks up a top-level element type and returns its documentation tree, or null when the type
     * is unknown. An empty documentation list also gives null, because iterator.next() in
     * createNodeDoc throws NoSuchElementException, which is caught here.
     */
    private GomNodeDoc getElementDocumentation(final String type) {
        try {
            final List<GomElementDoc> docs = _inspector.getElementDocumentation(type);
            final GomNodeDoc root = createNodeDoc(docs);
            // For the "CMS_GROUP" type the root is added as its own child, so that element is
            // offered again inside itself.
            if ("CMS_GROUP".equals(type)) {
                root.children.add(root);
            }
            return root;
        } catch (NoSuchComponentException | NoSuchElementException nce) {
            return null;
        }
    }

    /**
     * The first documentation entry becomes the root. The rest of the flat list, in document order
     * with terminal markers, is consumed into its subtree.
     */
    private GomNodeDoc createNodeDoc(final List<GomElementDoc> docs) {
        final Iterator<GomElementDoc> iterator = docs.iterator();
        final GomNodeDoc root = new GomNodeDoc(iterator.next(), null);
        appendChildren(iterator, root);
        return root;
    }

    private void appendChildren(final Iterator<GomElementDoc> docs, final GomNodeDoc root) {
        // Ancestors listed as looping children, including the node itself, are linked back as
        // children, which lets recursive structures be suggested. The tree can therefore contain
        // cycles.
        final Set<GomElementDoc> loopingChildren = root.peer.getLoopingChildren();
        if (!loopingChildren.isEmpty()) {
            for (GomNodeDoc node = root; node != null; node = node.parent) {
                if (loopingChildren.contains(node.peer)) {
                    root.children.add(node);
                }
            }
        }
        // Childless elements have no terminal entry, so nothing is consumed for them and the
        // iterator stays on the next sibling.
        if (root.peer.isChildless()) {
            return;
        }
        // All recursive calls share one iterator. Each call returns at its own terminal, leaving
        // the iterator at the parent's next entry.
        while (docs.hasNext()) {
            final GomElementDoc next = docs.next();
            // The terminal entry closes the current element's subtree.
            if (next.isTerminalOf(root.peer)) {
                return;
            }

            // ignore form definition elements that are not supported by this kind
            // note: skipping to next pairing end tag
            if (next.isFormElement() && !next.isKindSupported(_kind)) {
                // Drains the iterator up to the matching terminal so the skipped element's whole
                // subtree is dropped. Childless elements have no terminal, so nothing is drained.
                while (!next.isChildless() && docs.hasNext()) {
                    // Stops right after the skipped element's terminal, or when the list runs out.
                    if (docs.next().isTerminalOf(next)) {
                        break;
                    }
                }
                continue;
            }

            // Recursion depth follows the nesting depth of the documentation.
            final GomNodeDoc node = new GomNodeDoc(next, root);
            root.children.add(node);
            appendChildren(docs, node);
        }
    }

    /**
     * {@inheritDoc}
     * Adds GOM informations to the node.
     */
    @Override
    GomNode getCurrentPosition(final String doc, final int caret) {
        // The tokenizer's node chain is copied into GomNode objects, and each level is looked up
        // as a top-level type by its own name.
        final XmlNode current = super.getCurrentPosition(doc, caret);
        final GomNode gomNode = GomNode.from(current);
        if (gomNode != null) {
            // Nested elements that are not top-level types get null here; patchDynamicVariants
            // then fills those from their parent's children.
            for (GomNode tmp = gomNode; tmp != null; tmp = tmp.parent) {
                tmp.doc = getElementDocumentation(tmp.name);
            }
            patchDynamicVariants(gomNode);
        }
        return gomNode;
    }

    /**
     * Collects the contiguous run of undocumented nodes from the caret upward, inserted at index 0
     * so the outermost comes first. Each parent therefore gets its documentation before its child
     * is resolved. Example: A(documented) > B > C gives [B, C]; B is found among A's children,
     * then C among B's.
     */
    private void patchDynamicVariants(final GomNode current) {
        final List<GomNode> path = new ArrayList<>();
        for (GomNode tmp = current; tmp != null && tmp.doc == null; tmp = tmp.parent) {
            path.add(0, tmp);
        }
        if (!path.isEmpty()) {
            // A node whose parent has no documentation, such as the top of the chain, stays
            // unresolved, and so do its descendants.
            for (GomNode node : path) {
                if (node.parent == null || node.parent.doc == null) {
                    continue;
                }
                // Takes the first child documentation whose name matches ignoring case.
                for (GomNodeDoc siblingdoc : node.parent.doc.children) {
                    if (siblingdoc.peer.getName().equalsIgnoreCase(node.name)) {
                        node.doc = siblingdoc;
                        // For dynamic elements the live element's mixins supply extra children and
                        // attributes, merged into the documentation found above.
                        if (node.doc.peer.isDynamic()) {
                            final GomPolymorphic dynamicVariants = createAndConfigureDynamicVariants(node);
                            if (dynamicVariants != null) {
                                try {
                                    final List<GomElement> mixins = dynamicVariants.getMixins();
                                    for (final GomElement mixin : mixins) {
                                        // Because documentation comes from each mixin's own tag
                                        // and class, the merged children and attributes depend on
                                        // the attribute values the user has already typed.
                                        final List<GomElementDoc> docs = _inspector.getTypeDocumentation(mixin.getGomElementTag(), mixin.getClass());
                                        final GomNodeDoc nodeDoc = createNodeDoc(docs);
                                        node.doc.mixin(nodeDoc);
                                    }
                                } catch (Exception ex) {
                                    Logging.logDebug(ex.getMessage(), LOGGER);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The label is the bold name, and the search key is the plain name. The value shows the
     * element's value type without its package, for example "java.lang.String" as "String", or the
     * attribute's type name. The HTML tooltip adds the description and the return and since lines
     * when those are present.
     */
    private static Suggestion suggestion(final GomValueDoc doc, final SuggestionContent suggestion) {
        String value = null;
        if (doc instanceof GomElementDoc) {
            value = ((GomElementDoc) doc).getValueType();
            // When there is no '.', lastIndexOf returns -1 and the whole string is kept.
            if (value != null) {
                value = value.substring(value.lastIndexOf('.') + 1);
            }
        } else if (doc instanceof GomAttributeDoc) {
            final GomTypeDoc type = ((GomAttributeDoc) doc).getType();
            if (type != null) {
                value = type.getName();
            }
        }
        // The tooltip uses HTML line breaks, and the normalized description sits between blank
        // lines.
        final String label = "<b>" + doc.getName() + "</b>";
        final StringBuilder tooltip = new StringBuilder();
        tooltip.append(label);
        tooltip.append("<br/>");
        if (doc.getDescription() != null) {
            tooltip.append("<br/>");
            tooltip.append(XmlUtilities.normalizeText(doc.getDescription()));
            tooltip.append("<br/>");
        }
        if (value != null) {
            tooltip.append("<br/>@return ");
            tooltip.append(value);
        }
        final String since = doc.getSince();
        if (since != null) {
            tooltip.append("<br/>@since ");
            tooltip.append(since);
        }
        return Suggestion.builder()
                .label(label)
                .search(doc.getName())
                .value(value)
                .description(tooltip.toString())
                .deprecated(doc.isDeprecated())
                .content(suggestion)
                .create();
    }

    /**
     * Returns the configured element only when it is polymorphic. Non-polymorphic elements and any
     * exception while building it give null, so dynamic patching is simply skipped.
     */
    private GomPolymorphic createAndConfigureDynamicVariants(final GomNode node) {
        if (node.doc.peer.isDynamic()) {
            try {
                final GomElement element = createAndConfigureElement(node);
                if (!(element instanceof GomPolymorphic)) {
                    return null;
                }
                return (GomPolymorphic) element;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Requires node.doc to be set. The element is created through the GOM meta model from the
     * node's name and documented realization. It receives the broker when it employs specialists,
     * and it gets the typed attributes and inner text.
     */
    private GomElement createAndConfigureElement(final GomNode node) throws IllegalStateException {
        final Class<?> realization = node.doc.peer.getRealization();
        final GomHandler.MetaElement metaElement = GomHandler.MetaElement.createMetaElement(node.name, realization, _specialistsBroker);
        final GomElement element = metaElement.createInstance(node.name);
        if (element instanceof SpecialistsEmployer) {
            ((SpecialistsEmployer) element).setSpecialistsBroker(_specialistsBroker);
        }
        // Attribute names without a meta attribute are ignored, and so are values the setter
        // rejects, so partly typed XML still yields an element.
        for (final XmlAttribute attribute : node.attributes) {
            final GomHandler.MetaAttribute metaAttribute = metaElement.getAttribute(attribute.name);
            if (metaAttribute != null) {
                try {
                    metaAttribute.setValue(element, attribute.value);
                } catch (Exception e) {
                    // invalid attribute values are ignored
                }
            }
        }
        // Inner text is copied only for elements that accept it.
        if (element instanceof GomInnerText) {
            ((GomInnerText) element).setText(node.nodeValue);
        }
        return element;
    }

    /**
     * An XML node extended with its documentation and a parent typed as GomNode, so documentation
     * can be attached to each level of the chain.
     */
    private static class GomNode extends XmlNode {
        public GomNodeDoc doc;
        public GomNode parent;

        /**
         * Searches the node's current attribute list, which includes any attributes merged from
         * mixins; it returns null when the node has no documentation.
         */
        GomAttributeDoc getAttributeDoc(final String name) {
            if (doc != null) {
                for (final GomAttributeDoc attribute : doc.attributes) {
                    if (name.equals(attribute.getName())) {
                        return attribute;
                    }
                }
            }
            return null;
        }

        /**
         * Recursively copies the whole parent chain, so each call yields a new chain with no
         * documentation attached yet. The attribute list is copied, but it still refers to the
         * same XmlAttribute objects.
         */
        public static GomNode from(XmlNode node) {
            if (node != null) {
                final GomNode gomNode = new GomNode();
                gomNode.start = node.start;
                gomNode.end = node.end;
                gomNode.typing = node.typing;
                gomNode.ending = node.ending;
                gomNode.name = node.name;
                gomNode.nodeValue = node.nodeValue;
                gomNode.parent = from(node.parent);
                gomNode.attributes.addAll(node.attributes);
                return gomNode;
            }
            return null;
        }
    }

    /**
     * A node in a documentation tree. Its children and attributes lists are mutable, because
     * looping children, the self-link for groups and mixins are added after construction.
     */
    private static class GomNodeDoc {
        public final GomElementDoc peer;
        public final GomNodeDoc parent;
        public final List<GomNodeDoc> children = new ArrayList<>();
        public final List<GomAttributeDoc> attributes = new ArrayList<>();

        GomNodeDoc(final GomElementDoc peer, final GomNodeDoc parent) {
            this.peer = peer;
            this.parent = parent;
            this.attributes.addAll(peer.getAttributes());
        }

        /**
         * Appends without checking for duplicates, so an entry present in both trees appears
         * twice.
         */
        public void mixin(final GomNodeDoc doc) {
            this.children.addAll(doc.children);
            this.attributes.addAll(doc.attributes);
        }

        @Override
        public String toString() {
            return peer.getName();
        }
    }

    /**
     * Passes the element built from the caret node, together with the broker, to a GomSuggester.
     */
    private static class CompletionContext extends BaseContextImpl implements GomSuggester.Context {

        private final GomElement _element;

        CompletionContext(final GomElement element, final SpecialistsBroker specialistsBroker) {
            super(specialistsBroker);
            _element = element;
        }

        @Override
        public GomElement getGomElement() {
            return _element;
        }
    }

    /**
     * Sorts non-deprecated suggestions before deprecated ones, and by name within each group
     * through the superclass.
     */
    private static class GomSuggestionSorter extends Suggestion.SortByName {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(final Suggestion o1, final Suggestion o2) {
            if (o1.deprecated != o2.deprecated) {
                return o1.deprecated ? 1 : -1;
            }
            return super.compare(o1, o2);
        }
    }

}
