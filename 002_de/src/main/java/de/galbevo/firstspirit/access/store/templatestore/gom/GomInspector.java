/*
 * Builds an ordered, flat list of documentation entries for a GOM tag or type, and can render that
 * list as indented text. getElementDocumentation and getTypeDocumentation resolve a MetaElement
 * and pass it to appendEntryDocumentation, which walks the model depth first through
 * appendElementDocumentation and appendChildDocumentation. Each element that has children is
 * followed later by its own terminal entry, so the list reads like opening and closing tags.
 * Attribute, type and value docs come from MetaAttribute data and from GomDoc and Deprecated
 * annotations on types, enum constants and boolean "is" methods. The broker passed to the
 * constructor is the only per-instance state.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AnnotationUtil;
import de.galbevo.common.util.EnumUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.DynamicVariants;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.module.NoSuchComponentException;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * GOM inspector class to be used for generating GOM documentation out of the GOM's annotations.
 */
public class GomInspector extends GomHandler {

    /**
     * Puts mandatory XML attributes before optional ones, then sorts by name.
     */
    private static final Comparator<? super MetaAttribute> META_ATTRIBUTE_COMPARATOR = new MetaAttributeComparator(true);

    /**
     * Orders child elements by name alone; being mandatory does not change a child's position.
     */
    private static final Comparator<? super MetaAttribute> META_CHILD_COMPARATOR = new MetaAttributeComparator(false);

    /**
     * Passed to every MetaElement creation and lookup, and to every GomElementDoc that is built.
     */
    private final SpecialistsBroker _specialistsBroker;

    public GomInspector(final SpecialistsBroker specialistsBroker) {
        this._specialistsBroker = specialistsBroker;
    }

    /**
     * Resolves the tag through getMetaElement. If nothing is found, it throws
     * NoSuchElementException with the tag as its message.
     */
    public List<GomElementDoc> getElementDocumentation(final String tagName) throws NoSuchElementException {
        final MetaElement metaElement = getMetaElement(tagName);
        if (metaElement == null) {
            throw new NoSuchElementException(tagName);
        }

        return getDocumentation(metaElement);
    }

    /**
     * Documents any type under the given name without looking it up in the module, so it also
     * works for types that are not registered as tags.
     */
    public List<GomElementDoc> getTypeDocumentation(final String name, final Class<?> type) {
        final MetaElement metaElement = MetaElement.createMetaElement(name, type, _specialistsBroker);
        return getDocumentation(metaElement);
    }

    /**
     * The root is passed with a null parent. It therefore gets a null path and is never marked
     * mandatory.
     */
    private List<GomElementDoc> getDocumentation(final MetaElement metaElement) {
        final ArrayList<GomElementDoc> elements = new ArrayList<>();
        appendEntryDocumentation(elements, null, metaElement);
        return elements;
    }

    private void appendEntryDocumentation(final List<GomElementDoc> elements, final GomElementDoc parent, final MetaElement metaElement) {
        // create element doc
        final String name = metaElement.getName();
        final String description = metaElement.getDescription();
        final boolean deprecated = metaElement.isDeprecated();
        final String since = metaElement.getSince();
        // An entry inherits "mandatory" from its parent, but loses it if the parent has any
        // mandatory attribute. For example, a mandatory parent with a mandatory attribute "name"
        // yields an optional entry.
        boolean mandatory = parent == null ? false : parent.isMandatory();
        if (mandatory) {
            final List<GomAttributeDoc> attributes = parent.getAttributes();
            if (attributes != null && !attributes.isEmpty()) {
                for (final GomAttributeDoc attribute : attributes) {
                    if (attribute.isMandatory()) {
                        mandatory = false;
                    }
                }
            }
        }

        // A NoSuchComponentException during traversal is logged and ends this entry's subtree.
        // Entries already appended before the failure stay in the list.
        try {
            appendElementDocumentation(elements, parent, metaElement, name, description, since, deprecated, mandatory, null, null);
        } catch (final NoSuchComponentException e) {
            Logging.logError("gom traversion failed for type '" + metaElement.getType() + "': " + e.getMessage(), e, GomInspector.class);
        }
    }

    // helper for adding child element declarations
    private void appendChildDocumentation(final List<GomElementDoc> elements, final GomElementDoc parent, final MetaAttribute metaAttribute, final String condition, final MetaAttribute variantAttribute) {
        // Unlike entries, a child takes its description, since, deprecated and mandatory values
        // from the attribute that declares it, not from the element type. condition and
        // variantAttribute are non-null only for children contributed by a variant.
        final MetaElement metaElement = metaAttribute.asMetaElement(_specialistsBroker);
        final String name = metaElement.getName();
        final String description = metaAttribute.getDescription();
        final boolean deprecated = metaAttribute.isDeprecated();
        final String since = metaAttribute.getSince();
        final boolean mandatory = metaAttribute.isMandatory();
        appendElementDocumentation(elements, parent, metaElement, name, description, since, deprecated, mandatory, condition, variantAttribute);
    }

    // helper for adding new element declarations
    private void appendElementDocumentation(final List<GomElementDoc> elements, final GomElementDoc parent, final MetaElement metaElement, final String name, final String description, final String since, final boolean deprecated, final boolean mandatory, final String condition, final MetaAttribute variantAttribute) {
        // init
        final List<GomAttributeDoc> attributeDocumentations = getAttributeDocumentations(metaElement, null, null);
        // Children are the members that are not XML attributes. XML attributes were already
        // collected above as documentation.
        final List<MetaAttribute> children = getChildren(metaElement);
        final Map<GomVariantContractor, List<MetaElement>> variants = getVariants(metaElement);
        final Map<String, MetaElement> entryElements = metaElement.getElements(_specialistsBroker);

        // A childless element gets no terminal entry, and toGomDoc renders it as self-closing.
        final boolean childless = children.isEmpty() && variants.isEmpty() && entryElements.isEmpty();

        final List<GomElementDoc> path;
        // The path lists the ancestors root first. It is copied from the parent so that siblings
        // never share or change one list.
        if (parent == null) {
            path = null;
        } else {
            path = new ArrayList<>(parent.getPathElements());
            path.add(parent);
        }

        // The attributes of every variant are merged into this element's attribute list. Each one
        // is tagged with the contractor name as its condition and with the mixin attribute name as
        // its condition attribute.
        if (!variants.isEmpty()) {
            final MetaAttribute mixinTypeAttribute = metaElement.getMixinTypeAttribute();
            for (final Map.Entry<GomVariantContractor, List<MetaElement>> entry : variants.entrySet()) {
                for (final MetaElement variant : entry.getValue()) {
                    attributeDocumentations.addAll(getAttributeDocumentations(variant, entry.getKey().name(), mixinTypeAttribute));
                }
            }
        }

        final String conditionAttribute = variantAttribute == null ? null : variantAttribute.getName();
        final GomElementDoc elementDoc = new GomElementDoc(_specialistsBroker, name, description, since, deprecated, mandatory, path, attributeDocumentations, childless, condition, conditionAttribute, metaElement.getType());

        // is this loop termination?
        if (path != null && path.contains(elementDoc)) {
            // contains uses GomElementDoc equality. When the new doc matches an ancestor, it is
            // given to the parent as a looping child instead of being listed and expanded again.
            parent.addLoopingChild(elementDoc);
        } else {
            elements.add(elementDoc);

            // This sorts only the fresh list returned by getChildren, so the MetaElement itself is
            // not reordered.
            Collections.sort(children, META_CHILD_COMPARATOR);
            for (final MetaAttribute child : children) {
                appendChildDocumentation(elements, elementDoc, child, null, null);
            }

            // Entry elements follow the sorted children, in the map's iteration order.
            for (final MetaElement entry : entryElements.values()) {
                appendEntryDocumentation(elements, elementDoc, entry);
            }

            // append 1st level variants
            if (!variants.isEmpty()) {
                // Variant children come after the plain children and the entries. Each carries the
                // contractor name as its condition and the mixin attribute as its condition
                // attribute.
                final MetaAttribute mixinTypeAttribute = metaElement.getMixinTypeAttribute();
                for (final Map.Entry<GomVariantContractor, List<MetaElement>> entry : variants.entrySet()) {
                    final GomVariantContractor contractor = entry.getKey();
                    // The comparison is by identity: only the DynamicVariants.EMPTY contractor
                    // marks the element as dynamic.
                    if (contractor == DynamicVariants.EMPTY) {
                        elementDoc.beDynamic(); // mark dynamic
                    }
                    for (final MetaElement variant : entry.getValue()) {
                        final List<MetaAttribute> variantsChildren = getChildren(variant);
                        for (final MetaAttribute child : variantsChildren) {
                            appendChildDocumentation(elements, elementDoc, child, contractor.name(), mixinTypeAttribute);
                        }
                    }
                }
            }

            // close tag, if tag has not already been terminated
            if (!childless) {
                // The terminal is appended after all descendants, so each element's subtree sits
                // between its opening and closing entries.
                elements.add(elementDoc.createTerminal());
            }
        }
    }

    /**
     * Returns an empty map when the element has no mixin type. Because the map is a HashMap,
     * contractor order is unspecified.
     */
    private Map<GomVariantContractor, List<MetaElement>> getVariants(final MetaElement metaElement) {
        final Map<GomVariantContractor, List<MetaElement>> metaVariants = new HashMap<>();
        final Class<? extends GomVariantContractor> mixinType = metaElement.getMixinType();
        if (mixinType != null) {
            // try to get the contractor's possible variants
            try {
                final Map<? extends GomVariantContractor, List<GomElement>> variants = GomVariantContractor.Invoke.variants(mixinType);
                for (final Map.Entry<? extends GomVariantContractor, List<GomElement>> variant : variants.entrySet()) {
                    final List<MetaElement> mixins = new ArrayList<>();
                    for (final GomElement mixin : variant.getValue()) {
                        // Each variant is documented under its own tag and its runtime class, not
                        // the mixin type.
                        final MetaElement mixinMeta = MetaElement.createMetaElement(mixin.getGomElementTag(), mixin.getClass(), _specialistsBroker);
                        mixins.add(mixinMeta);
                    }
                    metaVariants.put(variant.getKey(), mixins);
                }
            } catch (final Throwable e) {
                // Every Throwable, Errors included, is rethrown as IllegalStateException naming
                // the element, with the cause kept.
                throw new IllegalStateException("Broken definition of polymorphic element " + metaElement.getName(), e);
            }
        }
        return metaVariants;
    }

    /**
     * condition and variantAttribute are null for an element's own attributes. They are set only
     * when documenting the attributes a variant contributes.
     */
    private List<GomAttributeDoc> getAttributeDocumentations(final MetaElement metaElement, final String condition, final MetaAttribute variantAttribute) {
        final ArrayList<GomAttributeDoc> attributes = new ArrayList<>();
        final List<MetaAttribute> metaAttributes = getAttributes(metaElement);
        // For example, optional "bold", mandatory "name" and optional "size" come out as name,
        // bold, size.
        Collections.sort(metaAttributes, META_ATTRIBUTE_COMPARATOR);
        for (final MetaAttribute metaAttribute : metaAttributes) {
            final String name = metaAttribute.getName();
            final String description = metaAttribute.getDescription();
            final String since = metaAttribute.getSince();
            final Class<? extends GomSuggester> suggester = metaAttribute.getSuggester();

            final boolean deprecated = metaAttribute.isDeprecated();
            final boolean mandatory = metaAttribute.isMandatory();
            final String defaultValue = metaAttribute.getDefault();
            final String impliedValue = metaAttribute.getImplied();
            // A type doc is built for each attribute without caching. toGomDoc later removes
            // duplicates by type name.
            final GomTypeDoc type = getTypeDocumentation(metaAttribute.getType());
            final String conditionAttribute = variantAttribute == null ? null : variantAttribute.getName();
            attributes.add(new GomAttributeDoc(name, description, since, deprecated, mandatory, type, defaultValue, condition, conditionAttribute, impliedValue, suggester));
        }
        return attributes;
    }

    private GomTypeDoc getTypeDocumentation(final Class<?> type) {

        // Arrays recurse on the component type and append "[]", so String[][] becomes
        // "String[][]". The values and deprecation are taken from the innermost component.
        if (type.isArray()) {
            // arrays are documented by their component type
            final GomTypeDoc doc = getTypeDocumentation(type.getComponentType());
            return new GomTypeDoc(doc.getName()+"[]", doc.getDescription(), doc.getSince(), doc.isDeprecated(), doc.getValues());
        }

        // Uses the first GomDoc among the annotations AnnotationUtil reports. The documented name
        // then comes from the pair's key class, which can differ from the given type.
        final List<Pair<Class<?>, Annotation>> annotations = AnnotationUtil.getAnnotations(type);
        Pair<Class<?>, Annotation> gomDocPair = null;
        for (final Pair<Class<?>, Annotation> pair : annotations) {
            if (pair.getValue() instanceof GomDoc) {
                gomDocPair = pair;
                break;
            }
        }

        final String docName;
        final String description;
        final String since;
        // Without a GomDoc, boolean, double, int, String and their wrappers get fixed texts with
        // since "*", which renders as "(native)". Any other type gets placeholder texts.
        if (gomDocPair == null) {
            docName = type.getSimpleName();
            if (type == boolean.class || type == Boolean.class) {
                description = "Either true or false.";
                since = "*";
            } else if (type == double.class || type == Double.class) {
                description = "Double precision number.";
                since = "*";
            } else if (type == int.class || type == Integer.class) {
                description = "Whole number.";
                since = "*";
            } else if (type == String.class) {
                description = "An arbitrary string.";
                since = "*";
            } else {
                description = "(undocumented)";
                since = "(unknown)";
            }
        } else {
            docName = gomDocPair.getKey().getSimpleName();
            final GomDoc gomDoc = (GomDoc) gomDocPair.getValue();
            description = gomDoc.description();
            since = gomDoc.since();
        }
        // Only a Deprecated annotation on the type itself counts here, not one on the class that
        // carries the GomDoc.
        final boolean deprecated = type.getAnnotation(Deprecated.class) != null;
        final ArrayList<GomValueDoc> values = getValueDocumentations(type);
        return new GomTypeDoc(docName, description, since, deprecated, values);
    }

    /**
     * Enums list their constants and Item types list their boolean "is" methods. Any other type
     * returns null, so no values are printed.
     */
    private ArrayList<GomValueDoc> getValueDocumentations(final Class<?> type) {
        if (type.isEnum()) {
            return getEnumDocumentations(type);
        } else if (Item.class.isAssignableFrom(type)) {
            return getItemDocumentations(type);
        } else {
            return null;
        }
    }

    private ArrayList<GomValueDoc> getItemDocumentations(final Class<?> type) {
        // getMethods includes public inherited methods, in an unspecified order. Only no-argument
        // methods whose return type is primitive boolean qualify. For example, isBold() yields the
        // value "Bold".
        final Method[] methods = type.getMethods();
        final ArrayList<GomValueDoc> values = new ArrayList<>();
        for (final Method method : methods) {
            if (method.getName().startsWith("is") && method.getParameterTypes().length == 0
                    && boolean.class.isAssignableFrom(method.getReturnType())) {
                values.add(getValueDocumentation(method.getName().substring(2), method.getAnnotation(GomDoc.class), method.getAnnotation(Deprecated.class)));
            }
        }
        return values;
    }

    private ArrayList<GomValueDoc> getEnumDocumentations(final Class<?> type) {
        // Constants are listed in declaration order.
        final Enum[] enums = (Enum[]) type.getEnumConstants();
        final ArrayList<GomValueDoc> values = new ArrayList<>();
        for (final Enum value : enums) {
            values.add(getValueDocumentation(value.name(), EnumUtil.getAnnotation(GomDoc.class, value), EnumUtil.getAnnotation(Deprecated.class, value)));
        }
        return values;
    }

    /**
     * A missing GomDoc yields "(undocumented)" and "(unknown)". The value counts as deprecated
     * whenever a Deprecated annotation is present.
     */
    private GomValueDoc getValueDocumentation(final String name, final GomDoc gomDoc, final Deprecated deprecated) {
        final String description;
        final String since;
        if (gomDoc == null) {
            description = "(undocumented)";
            since = "(unknown)";
        } else {
            description = gomDoc.description();
            since = gomDoc.since();
        }
        return new GomValueDoc(name, description, since, deprecated != null);
    }

    /**
     * The tag is resolved in this order: "CMS_MODULE" itself, then an element below the module,
     * then the include configuration. The result may be null.
     */
    @findbugs.SuppressWarnings("DE_MIGHT_IGNORE")
    private MetaElement getMetaElement(final String tagName) {
        final MetaElement metaModule = MetaElement.createMetaElement("CMS_MODULE", GomModule.class, _specialistsBroker);
        if ("CMS_MODULE".equals(tagName)) {
            return metaModule;
        }

        MetaElement metaElement = null;
        try {
            // A RuntimeException from the module lookup is swallowed so that the include
            // configuration can still be tried.
            metaElement = metaModule.getElement(tagName, _specialistsBroker);
        } catch (final RuntimeException e) {
            // swallow at this point, the include configuration is tried next
        }
        if (metaElement == null) {
            metaElement = getIncludeConfiguration(tagName, _specialistsBroker);
        }
        return metaElement;
    }

    /**
     * getAttributes and getChildren split getChilds by isXmlAttribute, so each member lands in
     * exactly one of the two lists.
     */
    private List<MetaAttribute> getAttributes(final MetaElement metaElement) {
        final List<MetaAttribute> attributes = new ArrayList<>();
        for (final MetaAttribute metaAttribute : metaElement.getChilds()) {
            if (metaAttribute.isXmlAttribute()) {
                attributes.add(metaAttribute);
            }
        }
        return attributes;
    }

    private List<MetaAttribute> getChildren(final MetaElement metaElement) {
        final List<MetaAttribute> attributes = new ArrayList<>();
        for (final MetaAttribute metaAttribute : metaElement.getChilds()) {
            if (!metaAttribute.isXmlAttribute()) {
                attributes.add(metaAttribute);
            }
        }
        return attributes;
    }

    /**
     * Stateless apart from the flag, which makes one shared static instance per mode workable.
     */
    protected static class MetaAttributeComparator implements Comparator<MetaAttribute>, Serializable {

        private static final long serialVersionUID = 1L;
        private boolean _mindMandatory;

        public MetaAttributeComparator(final boolean mindMandatory) {
            this._mindMandatory = mindMandatory;
        }

        @Override
        public int compare(final MetaAttribute o1, final MetaAttribute o2) {
            // Nulls sort after all non-null attributes, and two nulls compare as equal.
            if (o1 == null) {
                return o2 == null ? 0 : 1;
            }
            if (o2 == null) {
                return -1;
            }
            if (_mindMandatory) {
                if (o1.isMandatory()) {
                    if (!o2.isMandatory()) {
                        return -1;
                    }
                } else if (o2.isMandatory()) {
                    return 1;
                }

            }
            // Names are compared by String.compareTo, so the order is case-sensitive and "Zeta"
            // precedes "alpha".
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Renders the gom documentation of the given tag as text.
     *
     * @param userService user service to use
     * @param tag gom element tag to inspect
     * @return gom documentation for the given tag
     * @throws java.util.NoSuchElementException if no gom element for the given tag name exists
     */
    public static String toGomDoc(final UserService userService, final String tag) {
        // Wraps the user service as a broker. An unknown tag propagates NoSuchElementException.
        final List<GomElementDoc> docs = new GomInspector(UserServiceDelegatingSpecialistsBroker.from(userService)).getElementDocumentation(tag);
        // Collects the types of all attributes, keyed by name, so the "Used Types" section lists
        // each name once. A later type with the same name replaces an earlier one.
        final Map<String, GomTypeDoc> types = new HashMap<>();
        final StringBuilder builder = new StringBuilder();
        for (final GomElementDoc doc : docs) {
            // Indents with one tab per level. Attribute lines further down use one more tab.
            for (int indent = 0; indent < doc.getLevel(); indent++) {
                builder.append('\t');
            }
            // A terminal renders as "/NAME" at its element's indentation.
            if (doc.isTerminal()) {
                builder.append('/').append(doc.getName());
            } else {
                builder.append(doc.getName());
                if (doc.getCondition() != null) {
                    // For example, an element with condition X that is mandatory and since 4.2
                    // renders as "NAME (?X) (mandatory): v4.2 | description".
                    builder.append(" (?").append(doc.getCondition()).append(")");
                }
                if (doc.isMandatory()) {
                    builder.append(" (mandatory)");
                }
                builder.append(": ");
                appendSince(builder, doc.getSince());
                if (doc.isDeprecated()) {
                    builder.append(" -DEPRECATED-");
                }
                // Form elements add " | valueType<contentType>", leaving out whichever part is
                // null.
                if (doc.isFormElement()) {
                    builder.append(" | ");
                    if (doc.getValueType() != null) {
                        builder.append(doc.getValueType());
                    }
                    if (doc.getContentType() != null) {
                        builder.append("<").append(doc.getContentType()).append(">");
                    }
                }
                builder.append(" | ").append(doc.getDescription() == null ? "(undocumented)" : doc.getDescription());
                final List<GomAttributeDoc> attributes = doc.getAttributes();
                if (attributes != null && !attributes.isEmpty()) {
                    for (final GomAttributeDoc attribute : attributes) {
                        builder.append('\n');
                        for (int indent = 0; indent <= doc.getLevel(); indent++) {
                            builder.append('\t');
                        }
                        builder.append(attribute.getName());
                        if (attribute.getCondition() != null) {
                            builder.append(" (?").append(attribute.getCondition()).append(")");
                        }
                        if (attribute.isMandatory()) {
                            builder.append(" (mandatory)");
                        }
                        builder.append(": ").append(attribute.getType().getName());
                        types.put(attribute.getType().getName(), attribute.getType());
                        builder.append(" | ");
                        appendSince(builder, attribute.getSince());
                        if (attribute.isDeprecated()) {
                            builder.append(" -DEPRECATED-");
                        }
                        builder.append(" | ").append(attribute.getDescription() == null ? "(undocumented)" : attribute.getDescription());
                    }
                    // A childless element with attributes is closed on its own line after them.
                    // One without attributes gets " /" on the same line instead.
                    if (doc.isChildless()) {
                        builder.append('\n');
                        for (int indent = 0; indent < doc.getLevel(); indent++) {
                            builder.append('\t');
                        }
                        builder.append('/').append(doc.getName());
                    }
                } else if (doc.isChildless()) {
                    builder.append(" /");
                }
            }
            builder.append('\n');
        }
        // Types are printed in HashMap order, which is unspecified.
        if (!types.isEmpty()) {
            builder.append("\nUsed Types:\n");
            for (final GomTypeDoc doc : types.values()) {
                builder.append(doc.getName()).append(": ");
                appendSince(builder, doc.getSince());
                if (doc.isDeprecated()) {
                    builder.append(" -DEPRECATED-");
                }
                builder.append(" | ").append(doc.getDescription() == null ? "(undocumented)" : doc.getDescription());
                final List<GomValueDoc> values = doc.getValues();
                if (values != null && !values.isEmpty()) {
                    for (final GomValueDoc valueDoc : values) {
                        builder.append("\n\t");
                        builder.append(valueDoc.getName());
                        builder.append(": ");
                        appendSince(builder, valueDoc.getSince());
                        if (valueDoc.isDeprecated()) {
                            builder.append(" -DEPRECATED-");
                        }
                        builder.append(" | ").append(valueDoc.getDescription() == null ? "(undocumented)" : valueDoc.getDescription());
                    }
                }
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * null gives "(version n/a)", "*" gives "(native)", and anything else gets a "v" prefix, so
     * "4.2" becomes "v4.2".
     */
    private static void appendSince(final StringBuilder builder, final String since) {
        if (since == null) {
            builder.append("(version n/a)");
        } else if ("*".equals(since)) {
            builder.append("(native)");
        } else {
            builder.append("v").append(since);
        }
    }
}
