/*
 * Stores a button's properties as a string-to-string map and converts that map to and from a
 * sorted list of ENTRY nodes, each carrying its key in a key attribute and its value as text.
 * Every map the engineer creates is a Properties map, which turns a null value into removal of the
 * key. Through the FormReferenceContaining aspect, the engineer also reports references from the
 * button form element to the scripts named by its click and drop handlers and to a media element
 * named by its icon.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomButton;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomButtonScriptReference;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Specialized value engineer for buttons using a {@link Map} to store key-value properties.
 */
public class ButtonValueEngineerFactory implements ValueEngineerFactory<Map<String, String>, GomButton> {
    /**
     * Concurrent map that rejects null keys with a NullPointerException and treats a null value as
     * a request to remove the key, so no entry ever holds null.
     */
    public static class Properties extends ConcurrentHashMap<String, String> {
        private static final long serialVersionUID = 1L;

        public Properties() {
        }

        /**
         * A null source map gives an empty map; putAll here is the override below, so entries with
         * null values are dropped.
         */
        public Properties(Map<String, String> m) {
            if (m != null) {
                this.putAll(m);
            }
        }

        public Properties(int capacity) {
            super(capacity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String put(String key, String value) {
            if (key == null) {
                throw new NullPointerException("null key not allowed");
            }
            if (value == null) {
                return remove(key);
            }
            return super.put(key, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void putAll(Map<? extends String, ? extends String> m) {
            // Routes every entry through put, so null values remove keys instead of reaching
            // ConcurrentHashMap, which rejects them.
            for (Map.Entry<? extends String, ? extends String> entry : m.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static class ButtonValueEngineer implements ValueEngineer<Map<String, String>>, FormReferenceContaining<GomButton> {
        private final ValueEngineerContext<GomButton> _context;

        public ButtonValueEngineer(ValueEngineerContext<GomButton> context) {
            super();
            _context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<Node> write(Map<String, String> value) {
            // Creates one ENTRY node per map entry and then sorts the nodes by key, so the written
            // order does not depend on the map's iteration order; for example, {b=2, a=1} is
            // written as key a with text 1, then key b with text 2.
            List<Node> list = new ArrayList<Node>(value.size());
            for (Map.Entry<String, String> entry : value.entrySet()) {
                Node node = Node.create("ENTRY", entry.getValue());
                node.setAttribute("key", entry.getKey());
                list.add(node);
            }
            Collections.sort(list, new Comparator<Node>() {
                @Override
                public int compare(final Node first, final Node second) {
                    return first.getAttribute("key").compareTo(second.getAttribute("key"));
                }
            });
            return list;
        }

        @Override
        public Map<String, String> read(List<Node> nodes) {
            // Nodes without a key attribute are skipped, a repeated key keeps the last node's
            // text, and a null text removes the key through Properties.put.
            final Properties map = new Properties(nodes.size());
            for (Node node : nodes) {
                final String key = node.getAttribute("key");
                if (key != null) {
                    map.put(key, node.getText());
                }
            }
            return map;
        }

        @Override
        public Map<String, String> getEmpty() {
            return new Properties();
        }

        @Override
        public boolean isEmpty(Map<String, String> value) {
            return value.size() == 0;
        }

        @Override
        public Map<String, String> copy(Map<String, String> original) {
            // Goes through the Properties constructor, so a null original yields an empty map.
            return new Properties(original);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getAspect(ValueEngineerAspectType<T> aspect) {
            // Only the FormReferenceContaining aspect is offered; any other aspect type yields
            // null.
            if (aspect == FormReferenceContaining.TYPE) {
                return aspect.cast(this);
            }
            return null;
        }

        @Override
        public Iterable<Reference> collectFormReferences(GomButton formElement) {
            // A set, so equal references found for click, drop and icon are reported once.
            final HashSet<Reference> refs = new HashSet<Reference>(4);
            final SpecialistsBroker broker = _context.getBroker();
            final ReferenceConstructionAgent referenceConstructionAgent = broker.requireSpecialist(ReferenceConstructionAgent.TYPE);
            final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
            addScriptReference(refs, formElement.getOnClick(), storeAgent, referenceConstructionAgent);
            addScriptReference(refs, formElement.getOnDrop(), storeAgent, referenceConstructionAgent);
            final String icon = formElement.getIcon();
            // icons given as "media:<uid>" refer to a media store element
            if (icon != null && icon.startsWith("media:")) {
                // For example, an icon of "media:logo" looks up UID "logo" in the media store with
                // the release flag false; an unknown UID adds no reference.
                final String uid = icon.substring("media:".length());
                final IDProvider element = storeAgent.getStore(Store.Type.MEDIASTORE, false).getStoreElement(uid, Media.UID_TYPE);
                if (element != null) {
                	refs.add(referenceConstructionAgent.create(element, null).toReference(null));
                }
            }
            return refs;
        }

        private static void addScriptReference(final HashSet<Reference> refs, final GomButtonScriptReference text, final StoreAgent storeAgent, final ReferenceConstructionAgent referenceConstructionAgent) {
            // Only handler texts starting with "script:" are resolved, against the template store
            // with the release flag false. The rest of the text is the script UID; other texts and
            // unknown UIDs add no reference.
            if (text != null && text.startsWith("script:")) {
                final IDProvider element = storeAgent.getStore(Store.Type.TEMPLATESTORE, false).getStoreElement(text.substring("script:".length()), Script.UID_TYPE);
                if (element != null) {
                	refs.add(referenceConstructionAgent.create(element, null).toReference(null));
                }
            }
        }
    }

    @Override
    public Class<Map<String, String>> getType() {
        // Map.class cannot carry type arguments, so the raw class is cast to the parameterized
        // type.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        final Class<Map<String, String>> mapType = (Class) Map.class;
        return mapType;
    }

    @Override
    public ValueEngineer<Map<String, String>> create(ValueEngineerContext<GomButton> context) {
        return new ButtonValueEngineer(context);
    }
}
