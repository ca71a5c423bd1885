/*
 * Builds a fixed tree of allowed ruleset XML elements and attributes once in the constructor, then
 * answers completion queries by matching the tokenizer's current node against that tree. search
 * turns the node's parent chain into a root-first path and walks it down the tree by element name;
 * every suggestion and reference method starts from that match. Matched tree nodes are wrapped in
 * small adapter objects for the suggester. Attributes of type SourceAttribute read editor names
 * and the ruleset container from the shared RulesetDefinitionContext at query time, not at
 * construction.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.RuleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Describes the node hierarchy defining allowed tags and attributes in ruleset definitions.
 */
class RulesetDefinitionCompletionModel implements XmlSuggester.CompletionModel {

    /**
     * Kept for query time: SourceAttribute values and findReference both read from it on every
     * call, so they reflect the editor names and container current at that moment.
     */
    private final RulesetDefinitionContext _context;
    private final RuleNode                 _root;

    /**
     * Nodes are shared by reference rather than copied between parents, so the result is a graph,
     * not a tree. AND, OR and NOT list each other, and the NOT under DO lists itself, which
     * permits any nesting depth without endless construction. Changing a node after it has been
     * added affects every parent that holds it.
     */
    RulesetDefinitionCompletionModel(final RulesetDefinitionContext context) {
        _context = context;
        // properties
        final RuleNode property = new RuleNode("PROPERTY");
        property.attributes.add(new RuleNode.AttributeNode("name", true));
        // The extra value "#global" is offered ahead of the editor names that SourceAttribute adds
        // when asked.
        property.attributes.add(new SourceAttribute("source", true, "#global"));
        property.attributes.add(new SourceAttribute("gadget", false));
        final List<RuleNode> factProviderAll = new ArrayList<>();
        final List<RuleNode> factProviderBoolean = new ArrayList<>();
        factProviderBoolean.add(property);
        // TRUE and FALSE join PROPERTY as boolean fact providers. factProviderAll then adds TEXT,
        // NUMBER and DATE, which take inline text.
        for (final String name : Arrays.asList("TRUE", "FALSE")) {
            factProviderBoolean.add(new RuleNode(name));
        }
        factProviderAll.addAll(factProviderBoolean);
        for (final String name : Arrays.asList("TEXT", "NUMBER", "DATE")) {
            final RuleNode node = new RuleNode(name);
            // Reported through hasEmbeddedText, so the suggester knows the element holds text
            // content rather than child elements.
            node.embeddedText = true;
            factProviderAll.add(node);
        }
        // actions
        final RuleNode nodeAdd = new RuleNode("ADD");
        nodeAdd.attributes.add(new RuleNode.AttributeNode("value", true));
        nodeAdd.children.addAll(factProviderAll);
        // scope conditions
        final List<RuleNode> conditions = new ArrayList<>();
        // conditions
        final List<RuleNode> basic = new ArrayList<>();
        final RuleNode inGroup = new RuleNode("IN_GROUP");
        inGroup.attributes.add(new RuleNode.AttributeNode("name", true));
        basic.add(inGroup);
        final RuleNode matches = new RuleNode("MATCHES");
        matches.attributes.add(new RuleNode.AttributeNode("regex", true));
        matches.children.addAll(factProviderAll);
        basic.add(matches);
        final RuleNode contains = new RuleNode("CONTAINS");
        contains.attributes.add(new SourceAttribute("source", true));
        contains.children.addAll(factProviderAll);
        basic.add(contains);
        for (final String name : Arrays.asList("EQUAL", "GREATER_THAN", "LESS_THAN", "NOT_NULL", "NULL")) {
            final RuleNode node = new RuleNode(name);
            node.children.addAll(factProviderAll);
            basic.add(node);
        }
        // Bare boolean facts are also valid wherever a basic condition is.
        basic.addAll(factProviderBoolean);
        // compound conditions
        final List<RuleNode> composed = new ArrayList<>();
        for (final String name : Arrays.asList("AND", "OR", "NOT")) {
            final RuleNode node = new RuleNode(name);
            node.children.addAll(basic);
            composed.add(node);
        }
        // Runs only after every compound node exists, so each of AND, OR and NOT receives all
        // three, itself included. Filling the lists inside the first loop would give AND none, OR
        // only AND, and NOT only AND and OR.
        for (final RuleNode entry : composed) {
            entry.children.addAll(composed);
        }
        // condition scope nodes
        conditions.addAll(basic);
        conditions.addAll(composed);
        // if
        final RuleNode nodeIf = new RuleNode("IF");
        nodeIf.children.addAll(conditions);
        nodeIf.children.addAll(factProviderBoolean);
        final RuleNode nodeWith = new RuleNode("WITH");
        nodeWith.children.addAll(conditions);
        nodeWith.children.addAll(factProviderAll);
        final RuleNode nodeSchedule = new RuleNode("SCHEDULE");
        nodeSchedule.attributes.add(new RuleNode.AttributeNode("service", true));
        nodeSchedule.attributes.add(new RuleNode.AttributeNode("id", true));
        nodeSchedule.attributes.add(new RuleNode.AttributeNode("delay", false));
        final RuleNode condition = new RuleNode("CONDITION");
        // Copies the entries IF holds at this point (conditions plus boolean facts). Children
        // added to nodeIf later would not appear under CONDITION.
        condition.children.addAll(nodeIf.children);
        nodeSchedule.children.add(condition);
        final RuleNode nodeParam = new RuleNode("PARAM");
        nodeParam.attributes.add(new RuleNode.AttributeNode("name", true));
        nodeParam.children.addAll(factProviderAll);
        nodeSchedule.children.add(nodeParam);
        // do
        final RuleNode nodeDo = new RuleNode("DO");
        nodeDo.children.add(property);
        // do / validation
        final RuleNode validation = new RuleNode("VALIDATION");
        // The anonymous subclass overrides getValues to give a fixed list: INFO plus the names of
        // the SAVE and RELEASE scopes.
        validation.attributes.add(new RuleNode.AttributeNode("scope", false) {
            @Override
            public List<String> getValues() {
                return Arrays.asList("INFO", Rule.Scope.SAVE.name(), Rule.Scope.RELEASE.name());
            }
        });
        // The copy is a separate node, so marking it mandatory leaves the PROPERTY used under DO
        // and in the fact providers unchanged. The attribute entries it holds are still shared.
        final RuleNode mandatoryProperty = property.copy();
        mandatoryProperty.mandatory = true;
        validation.children.add(mandatoryProperty);
        final RuleNode message = new RuleNode("MESSAGE");
        message.attributes.add(new RuleNode.AttributeNode("lang", true));
        message.attributes.add(new RuleNode.AttributeNode("text", true));
        validation.children.add(message);
        nodeDo.children.add(validation);
        // do / not
        final RuleNode not = new RuleNode("NOT");
        not.children.add(property);
        not.children.add(validation);
        // NOT lists itself, so NOT may nest inside NOT to any depth.
        not.children.add(not);
        nodeDo.children.add(not);
        // rule
        final RuleNode nodeRule = new RuleNode("RULE");
        nodeRule.attributes.add(new RuleNode.AttributeNode("when", false) {
            @Override
            public List<String> getValues() {
                return Arrays.asList("ONLOCK", "ONSAVE");
            }
        });
        nodeRule.children.add(nodeIf);
        nodeRule.children.add(nodeWith);
        nodeRule.children.add(nodeSchedule);
        nodeRule.children.add(nodeDo);
        // root
        _root = new RuleNode("RULES");
        _root.children.add(nodeRule);
        // legacy support
        for (final String event : Arrays.asList(RuleParser.TAG_ON_EVENT, RuleParser.TAG_ON_SAVE, RuleParser.TAG_ON_RELEASE)) {
            final RuleNode node = new RuleNode(event);
            node.deprecated = true;
            node.children.add(nodeIf);
            node.children.add(nodeWith);
            node.children.add(nodeSchedule);
            node.children.add(nodeDo);
            _root.children.add(node);
        }
    }

    @Override
    public boolean isKnown(final XmlSuggestionsTokenizer.XmlNode node) {
        // True only when the whole ancestor path from RULES down to this node matches the tree.
        return search(node) != null;
    }

    /**
     * Walks parent links to build a root-first path, e.g. RULES > RULE > IF > AND gives [RULES,
     * RULE, IF, AND]. The first entry must equal RULES exactly, case included, otherwise the
     * result is null. node must not be null, because an empty path would make path.get(0) throw.
     */
    private RuleNode search(final XmlSuggestionsTokenizer.XmlNode node) {
        // find actual position
        final List<XmlSuggestionsTokenizer.XmlNode> path = new ArrayList<>();
        XmlSuggestionsTokenizer.XmlNode tmp = node;
        while (tmp != null) {
            path.add(0, tmp);
            tmp = tmp.parent;
        }
        if (_root.name.equals(path.get(0).name)) {
            if (path.size() == 1) {
                return _root;
            }
            return search(_root.children, path, 1);
        }
        return null;
    }

    /**
     * Tries each child whose name equals the path element, compared case-sensitively. If the
     * deeper search under one child fails, it goes on to later siblings with the same name, and
     * the first complete match wins. An index past the end of the path yields null.
     */
    private RuleNode search(final List<RuleNode> nodes, final List<XmlSuggestionsTokenizer.XmlNode> path, final int pathIndex) {
        if (pathIndex < path.size()) {
            final XmlSuggestionsTokenizer.XmlNode element = path.get(pathIndex);
            for (final RuleNode child : nodes) {
                if (child.name.equals(element.name)) {
                    // At the last path element the match is returned without looking deeper.
                    if (pathIndex + 1 == path.size()) {
                        return child;
                    }
                    final RuleNode result = search(child.children, path, pathIndex + 1);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<ElementSuggestion> getElementSuggestions(final XmlSuggestionsTokenizer.XmlNode parent, final String startsWithName) {
        final List<ElementSuggestion> suggestions = new ArrayList<>();
        // An unknown or unmatched parent gives an empty list, never null.
        final RuleNode context = search(parent);
        if (context != null) {
            for (final RuleNode node : context.children) {
                // A null prefix disables filtering. The prefix check ignores case, so "an" matches
                // AND.
                if (startsWithName != null && !StringUtil.startsWithIgnoreCase(node.name, startsWithName)) {
                    continue;
                }
                suggestions.add(new ElementSuggestionImpl(node));
            }
        }
        return suggestions;
    }

    @Override
    public AttributeSuggestion getAttribute(final XmlSuggestionsTokenizer.XmlNode node, final String name) {
        final RuleNode context = search(node);
        if (context != null) {
            for (final RuleNode.AttributeNode attribute : context.attributes) {
                // Unlike element lookup, attribute names are compared ignoring case. The first
                // match is returned, or null if the node or the attribute is unknown.
                if (attribute.name.equalsIgnoreCase(name)) {
                    return new AttributeSuggestionImpl(attribute);
                }
            }
        }
        return null;
    }

    /**
     * Resolves only when the container implements both IDProvider and GomSourceProvider. Only
     * SourceAttribute entries resolve, by passing the raw attribute value to findEditor. The
     * reference covers the attribute's span, e.g. start 10 and end 18 give offset 10 and length 8.
     */
    public ElementReferenceString findReference(final XmlSuggestionsTokenizer.XmlNode node, final XmlSuggestionsTokenizer.XmlAttribute attr) {
        final RulesetContainer container = _context.getRulesetContainer();
        if (container == null || !(container instanceof IDProvider) || !(container instanceof GomSourceProvider)) {
            return null;
        }
        final RuleNode context = search(node);
        if (context != null) {
            for (final RuleNode.AttributeNode attribute : context.attributes) {
                if (attribute.name.equalsIgnoreCase(attr.name) && attribute instanceof SourceAttribute) {
                    final String value = attr.value;
                    final GomEditorProvider provider = ((GomSourceProvider) container).getGomProvider();
                    final GomFormElement gom = provider.findEditor(value);
                    if (gom != null) {
                        return new GomElementReferenceString(attr.start, attr.end - attr.start, (IDProvider) container, gom);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<AttributeSuggestion> getAttributeSuggestions(final XmlSuggestionsTokenizer.XmlNode node, final String startsWithName) {
        final List<AttributeSuggestion> suggestions = new ArrayList<>();
        final RuleNode context = search(node);
        if (context != null) {
            for (final RuleNode.AttributeNode attribute : context.attributes) {
                if (startsWithName != null && !StringUtil.startsWithIgnoreCase(attribute.name, startsWithName)) {
                    continue;
                }
                // do not list already set attributes
                if (node.getAttribute(attribute.name) != null) {
                    continue;
                }
                suggestions.add(new AttributeSuggestionImpl(attribute));
            }
        }
        return suggestions;
    }

    /**
     * Wraps a single rule node. getChildren wraps only the direct children on each call, so the
     * cyclic graph is never expanded all at once.
     */
    private static class ElementSuggestionImpl implements ElementSuggestion {

        private final RuleNode _node;

        ElementSuggestionImpl(final RuleNode node) {
            _node = node;
        }

        @Override
        public List<AttributeSuggestion> getAttributes() {
            final List<AttributeSuggestion> attributes = new ArrayList<>();
            for (final RuleNode.AttributeNode attribute : _node.attributes) {
                // Only mandatory attributes are returned, and only these are offered together with
                // a newly inserted element.
                if (attribute.mandatory) {
                    attributes.add(new AttributeSuggestionImpl(attribute));
                }
            }
            return attributes;
        }

        @Override
        public List<ElementSuggestion> getChildren() {
            final List<ElementSuggestion> children = new ArrayList<>();
            for (final RuleNode child : _node.children) {
                children.add(new ElementSuggestionImpl(child));
            }
            return children;
        }

        @Override
        public boolean hasEmbeddedXml() {
            return false;
        }

        @Override
        public boolean hasEmbeddedText() {
            return _node.embeddedText;
        }

        @Override
        public boolean isMandatory() {
            return _node.mandatory;
        }

        @Override
        public String getName() {
            return _node.name;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public boolean isDeprecated() {
            return _node.deprecated;
        }
    }

    /**
     * Adapter over one AttributeNode. Its value list comes from getValues, which for a
     * SourceAttribute is rebuilt from the context on every call.
     */
    static class AttributeSuggestionImpl implements AttributeSuggestion {

        private final RuleNode.AttributeNode _attribute;

        AttributeSuggestionImpl(final RuleNode.AttributeNode attribute) {
            _attribute = attribute;
        }

        @Override
        public List<AttributeValueSuggestion> getValues() {
            final List<AttributeValueSuggestion> values = new ArrayList<>();
            for (final String value : _attribute.getValues()) {
                values.add(new AttributeValueSuggestionImpl(value));
            }
            // An empty list becomes null, so attributes without predefined values report null
            // rather than an empty list.
            return values.isEmpty() ? null : values;
        }

        @Override
        public String getDefaultValue() {
            return null;
        }

        @Override
        public String getImpliedValue() {
            return null;
        }

        @Override
        public boolean isMandatory() {
            return _attribute.mandatory;
        }

        /**
         * Marks attributes whose values name editors and can therefore be resolved through
         * findReference.
         */
        public boolean isEditorReference() {
            return _attribute instanceof SourceAttribute;
        }

        @Override
        public String getName() {
            return _attribute.name;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public boolean isDeprecated() {
            return false;
        }
    }

    private static class AttributeValueSuggestionImpl implements AttributeValueSuggestion {

        private final String _value;

        AttributeValueSuggestionImpl(final String value) {
            _value = value;
        }

        @Override
        public String getName() {
            return _value;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public boolean isDeprecated() {
            return false;
        }
    }

    /**
     * An inner class rather than static, because getValues reads the enclosing model's _context.
     */
    private class SourceAttribute extends RuleNode.AttributeNode {

        private final String[] _additional;

        SourceAttribute(final String name, final boolean mandatory, final String... additional) {
            super(name, mandatory);
            _additional = additional;
        }

        /**
         * Builds a new list on each call: the fixed extra values first, then the context's editor
         * names, skipping them when the context returns null. With "#global" and editors a and b
         * the result is [#global, a, b].
         */
        @Override
        public List<String> getValues() {
            final List<String> values = new ArrayList<>();
            Collections.addAll(values, _additional);
            final List<String> editorNames = _context.getEditorNames();
            if (editorNames != null) {
                values.addAll(editorNames);
            }
            return values;
        }
    }

    /**
     * Mutable node with public fields. Its child lists may hold nodes shared with other parents,
     * or the node itself.
     */
    static class RuleNode {

        public final String             name;
        public final List<RuleNode>     children   = new ArrayList<>();
        public final List<AttributeNode> attributes = new ArrayList<>();
        public boolean embeddedText;
        public boolean mandatory;
        public boolean deprecated;

        RuleNode(final String name) {
            this.name = name;
        }

        /**
         * Shallow copy: the lists are new, but their entries are the same child and attribute
         * objects as the original's.
         */
        public RuleNode copy() {
            final RuleNode copy = new RuleNode(name);
            copy.children.addAll(children);
            copy.attributes.addAll(attributes);
            copy.embeddedText = embeddedText;
            copy.mandatory = mandatory;
            copy.deprecated = deprecated;
            return copy;
        }

        static class AttributeNode {

            public final String  name;
            public final boolean mandatory;

            AttributeNode(final String name, final boolean mandatory) {
                this.name = name;
                this.mandatory = mandatory;
            }

            /**
             * By default no values are suggested. Subclasses and anonymous overrides supply fixed
             * or context-based lists.
             */
            public List<String> getValues() {
                return Collections.emptyList();
            }
        }
    }
}
