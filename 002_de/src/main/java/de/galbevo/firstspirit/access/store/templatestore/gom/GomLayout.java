/*
 * Holds a LAYOUT list of ADD entries, each binding a component name to a position constraint and
 * carrying PARAM properties. add keeps the list free of repeated components and of two entries on
 * the same visible position, and the position getters read back the component placed at each
 * constraint. validate checks entries against a component-identifier map that must be supplied
 * through setComponentIdentifier beforehand. Validation runs top-down: the layout checks component
 * names, each entry hands off to its properties, and each property checks its name and value
 * against the identifier's available properties.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomActionEntries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A layout definition read from gom. The default XML tag is LAYOUT.
 */


public class GomLayout
        extends AbstractGomList<GomLayout.GomLayoutEntry> {
    private static final long serialVersionUID = 1L;

    /**
     * The TAG name is <code>LAYOUT.</code>
     */
    public static final String TAG = "LAYOUT";

    /**
     * Maps each allowed component name to its layout identifier; null until setComponentIdentifier
     * is called, and validate and getComponentIdentifier read it without a null check.
     */
    private Map<String, AbstractConfiguration.LayoutIdentifier> _componentIdentifier;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        // Extends the parent's tag mappings so nested ADD elements are read as GomLayoutEntry.
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        mappings.put("ADD", GomLayoutEntry.class);
        return mappings;
    }

    @GomDoc(description = "Appends the specified constraint to the layout definition..", since = "4.2.404")
    @Override
    public boolean add(GomLayoutEntry layoutEntry) {

        // An entry already equal to the new one (same component ignoring case, with the constraint
        // rule in GomLayoutEntry.equals) is taken out so the new one is appended at the end; only
        // that one match is removed and the scan below is skipped.
        if (contains(layoutEntry)) {
            int i = indexOf(layoutEntry);
            remove(i);
        } else {
            // Otherwise drop every entry that has the same component or the same constraint name,
            // so each component and each visible position appears at most once. A new entry with a null
            // or HIDE constraint replaces only entries for the same component.
            Iterator<GomLayoutEntry> iterator = iterator();
            // Example: with [A:LEFT, B:TOP], adding C:LEFT removes A (same position) and keeps B,
            // giving [B:TOP, C:LEFT]; adding C:HIDE removes nothing and gives [A:LEFT, B:TOP,
            // C:HIDE].
            while (iterator.hasNext()) {
                GomLayoutEntry gomLayoutEntry = iterator.next();
                if (!gomLayoutEntry.getComponent().equalsIgnoreCase(layoutEntry.getComponent()) &&
                        (layoutEntry.getConstraint() == null
                                || layoutEntry.getConstraint() == GomLayoutEntry.LayoutConstraint.HIDE
                                || !gomLayoutEntry.getConstraint().name()
                                .equalsIgnoreCase(layoutEntry.getConstraint().name()))) {
                    // Kept: a different component that cannot clash with the new entry's position.
                    continue;
                }
                // item might be also used as method parameter and is tested for equality -> equals is implemented the
                // same way
                iterator.remove();
            }
        }
        // Appends through the parent list and returns its result, after the removals above have
        // made room.
        return super.add(layoutEntry);
    }

    @HideJavaDoc
    public String topComponent() {
        // Returns the component of the first TOP entry in list order, or null when there is none;
        // the getters for CENTER, BOTTOM, LEFT and RIGHT below work the same way for their own
        // constraint.
        for (GomLayoutEntry layoutEntry : this) {
            if (layoutEntry.getConstraint() == GomLayout.GomLayoutEntry.LayoutConstraint.TOP) {
                return layoutEntry.getComponent();
            }
        }
        return null;
    }

    @HideJavaDoc
    public String centerComponent() {
        // Matches the CENTER constant, whose object constraint string is "middle".
        for (GomLayoutEntry layoutEntry : this) {
            if (layoutEntry.getConstraint() == GomLayout.GomLayoutEntry.LayoutConstraint.CENTER) {
                return layoutEntry.getComponent();
            }
        }
        return null;
    }

    @HideJavaDoc
    public String bottomComponent() {
        for (GomLayoutEntry layoutEntry : this) {
            if (layoutEntry.getConstraint() == GomLayout.GomLayoutEntry.LayoutConstraint.BOTTOM) {
                return layoutEntry.getComponent();
            }
        }
        return null;
    }

    @HideJavaDoc
    public String leftComponent() {
        for (GomLayoutEntry layoutEntry : this) {
            if (layoutEntry.getConstraint() == GomLayout.GomLayoutEntry.LayoutConstraint.LEFT) {
                return layoutEntry.getComponent();
            }
        }
        return null;
    }

    @HideJavaDoc
    public String rightComponent() {
        for (GomLayoutEntry layoutEntry : this) {
            if (layoutEntry.getConstraint() == GomLayout.GomLayoutEntry.LayoutConstraint.RIGHT) {
                return layoutEntry.getComponent();
            }
        }
        return null;
    }

    @HideJavaDoc
    public void setComponentIdentifier(Map<String, AbstractConfiguration.LayoutIdentifier> componentIdentifier) {
        // Stores the map reference as given rather than a copy, so later changes to the caller's
        // map are seen by validation.
        this._componentIdentifier = componentIdentifier;
    }

    @HideJavaDoc
    public Map<String, AbstractConfiguration.LayoutIdentifier> getComponentIdentifier() {
        // Returns a read-only view over the stored map; Collections.unmodifiableMap throws
        // NullPointerException when no map has been set yet.
        return Collections.unmodifiableMap(_componentIdentifier);
    }

    @HideJavaDoc
    public GomLayoutEntry getLayoutEntryProperty(final String key) {
        // Finds the first entry whose component matches key ignoring case, or returns null.
        for (GomLayoutEntry GomLayoutEntry : this) {
            if (GomLayoutEntry.getComponent().equalsIgnoreCase(key)) {
                return GomLayoutEntry;
            }
        }
        return null;
    }

    public void validate(final GomCheckable.Context context, final GomLayout providedLayout) throws GomValidationError {
        // Checks the layout's own mandatory state before looking at any entry.
        verify();

        for (GomLayout.GomLayoutEntry layoutEntry : this) {
            final String component = layoutEntry.getComponent();
            // Component names must be exact keys of the identifier map, unlike the
            // case-insensitive matching in add and getLayoutEntryProperty; validation stops at the
            // first unknown component.
            if (!_componentIdentifier.containsKey(component)) {
                // Regex that locates the offending attribute in the source XML, e.g. for component
                // "left" it matches component="left" or component = 'left'; Pattern.quote keeps
                // any regex characters in the name literal.
                String detail = "\\bcomponent *= *[\"'](" + Pattern.quote(component) + ")[\"']";
                final GomValidationError error = new GomValidationError("Invalid layout constant", layoutEntry, detail);
                error.setErrorCode(
                        "fs-resource.fs.access.store.templatestore.gom.GomLayoutEntry_InValid"
                );
                error.putContext("component", component);
                // Lists every allowed component name in the error context so the message can show
                // the choices.
                error.putContext("allowed", Arrays.toString(_componentIdentifier.keySet().toArray()));
                throw error;
            }
            // Property checks use providedLayout's identifier map, while the component check above
            // used this layout's map.
            layoutEntry.validate(context, providedLayout);
        }
    }


    /**
     * This element contains additional properties for layout entries.
     */
    public static class GomLayoutEntry extends AbstractGomList<GomLayoutProperty> {
        private static final long serialVersionUID = 0L;

        /**
         * The default xml tag name.
         */
        public static final String TAG = "ADD";

        /**
         * Equals and hashCode dereference this field, so it must be set before entries are
         * compared or added to a layout.
         */
        private String _component;

        /**
         * May stay null; add treats a null constraint like HIDE and replaces only entries of the
         * same component.
         */
        private LayoutConstraint _constraint;

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getDefaultTag() {
            return TAG;
        }

        /**
         * Sets the component.
         *
         * @param component default layout component in this entry.
         */
        public void setComponent(final String component) {
            _component = component;
        }

        /**
         * Sets the layout constraint
         *
         * @param constraint default layout constraint in this entry.
         */
        public void setConstraint(final LayoutConstraint constraint) {
            _constraint = constraint;
        }

        /**
         * Get the component bound to this layout entry
         */
        @GomDoc(description = "Get the component bound to this layout entry", since = "4.2.404")
        public String getComponent() {
            return _component;
        }

        /**
         * Get the layout constraint bound to this layout entry.
         */
        @GomDoc(description = "Get the layout constraint bound to this layout entry.", since = "4.2.404")
        public LayoutConstraint getConstraint() {
            return _constraint;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, Class<? extends GomElement>> getGomElementMappings() {
            final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
            // Nested PARAM elements are read as GomLayoutProperty.
            mappings.put("PARAM", GomLayoutProperty.class);
            return mappings;
        }

        public void validate(final GomCheckable.Context context, final GomLayout possibleLayout,
                             final GomLayoutEntry gomLayoutEntry) throws GomValidationError {
            // Each property is checked against the identifier of gomLayoutEntry's component; the
            // first failure throws and ends the loop.
            for (final GomLayoutProperty property : this) {
                property.validate(context, possibleLayout, gomLayoutEntry);
            }
        }

        public GomLayoutProperty getProperty(final String key) {
            for (final GomLayoutProperty gomLayoutProperty : this) {
                // Name lookup ignores case and returns the first match, or null after the loop
                // when nothing matches.
                if (gomLayoutProperty.getName().equalsIgnoreCase(key)) {
                    return gomLayoutProperty;
                }
            }
            return null;

        }

        public void validate(final GomCheckable.Context context, final GomLayout providedLayout) {
            // Passes this entry itself as the entry whose component selects the identifier for its
            // properties.
            validate(context, providedLayout, this);
        }


        /**
         * {@inheritDoc}
         */
        @Override
        @HideJavaDoc
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof GomLayoutEntry)) {
                return false;
            }
            final GomLayoutEntry that = (GomLayoutEntry) o;
            // Components match ignoring case.
            if (!_component.equalsIgnoreCase(that._component)) {
                return false;
            }
            // Constraints must be identical unless this entry's constraint is HIDE, so
            // A:HIDE.equals(A:LEFT) is true while A:LEFT.equals(A:HIDE) is false; only this
            // entry's constraint is tested for HIDE.
            if (!(_constraint == that._constraint) && !(LayoutConstraint.HIDE == _constraint)) {
                return false;
            }
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @HideJavaDoc
        public int hashCode() {
            int result = _component.hashCode();
            // A null constraint contributes 0, so an entry without a constraint still hashes.
            result = 31 * result + (_constraint != null ? _constraint.hashCode() : 0);
            return result;
        }

        @GomDoc(description = "The available layout constants.", since = "4.2.404")
        public enum LayoutConstraint {
            /**
             * Constant to specify component location to be the left portion
             * of the layout.
             */
            @GomDoc(description = "Constant to specify component location to be the left portion of the layout.", since = "4.2.404")
            LEFT("left"),
            /**
             * Constant to specify component location to be the right portion
             * of the layout.
             */
            @GomDoc(description = "Constant to specify component location to be the right portion of the layout.", since = "4.2.404")
            RIGHT("right"),
            /**
             * Constant to specify component location to be the top portion
             * of the layout.
             */
            @GomDoc(description = "Constant to specify component location to be the top portion of the layout.", since = "4.2.404")
            TOP("top"),
            /**
             * Constant to specify component location to be the bottom portion
             * of the layout.
             */
            @GomDoc(description = "Constant to specify component location to be the bottom portion of the layout.", since = "4.2.404")
            BOTTOM("bottom"),
            /**
             * Constant to specify component location to be the center portion
             * of the layout.
             */
            @GomDoc(description = "Constant to specify component location to be the center portion of the layout.", since = "4.2.404")
            CENTER("middle"),
            /**
             * Constant to specify component should be hidden in the layout container.
             */
            @GomDoc(description = "Constant to specify component should be hidden in the layout container.", since = "4.2.404")
            HIDE("hide");

            /**
             * Lower-case position name returned by getObjectConstraint; CENTER maps to "middle"
             * rather than to its own name.
             */
            private final String _objectConstraint;

            LayoutConstraint(String objectConstraint) {
                _objectConstraint = objectConstraint;
            }

            public String getObjectConstraint() {
                return _objectConstraint;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @HideJavaDoc
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("GomLayoutEntry");
            sb.append("{_component='").append(_component).append('\'');
            sb.append(", _constraint=").append(_constraint);
            sb.append('}');
            return sb.toString();
        }
    }


    /**
     * This class is used internally for property handling.
     * Extends <code>GomParamImpl</code> with additional validations, tag is PARAM.
     */
    public static class GomLayoutProperty extends GomParamImpl {
        private static final long serialVersionUID = 0L;

        /**
         * Returns the text value (given in XML file between the PARAM tags) of param; same as getText()
         *
         * @return the value of the param
         */
        public String getValue() {
            // The value is stored as the element text, so getValue and getText always return the
            // same string.
            return getText();
        }

        /**
         * Sets the text value (given in XML file between the PARAM tags) of param
         *
         * @param value the value of the param
         */
        public void setValue(final String value) {
            setText(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void verify() throws IllegalStateException {
            // Name and text are both required; a missing one raises GomValidationError for this
            // element.
            if (getName() == null) {
                throw new GomValidationError("The parameter name must be set.", this, null);
            }
            if (getText() == null) {
                throw new GomValidationError("The parameter value must be set.", this, null);
            }
        }

        public void validate(final GomCheckable.Context context, final GomLayout possibleLayout, final GomLayoutEntry gomLayoutEntry)
                throws GomValidationError {
            // Runs verify first so the name and value are non-null for the lookups and messages
            // below.
            verify();

            final Map<String, AbstractConfiguration.LayoutIdentifier> identifierMap = possibleLayout.getComponentIdentifier();
            // Looks up the identifier for the entry's component by exact key; when none is found,
            // the block below is skipped and the property is accepted unchecked.
            final AbstractConfiguration.LayoutIdentifier layoutIdentifier = identifierMap.get(gomLayoutEntry.getComponent());

            if (layoutIdentifier != null) {
                final Map<String, GomActionEntries.PropertyValue> availableProperties = layoutIdentifier.availableProperties();

                final GomEditorProvider gomEditorProvider = context.getProvider();
                // Property names must be exact keys of the identifier's available properties.
                if (!availableProperties.containsKey(getName())) {
                    String detail = "\\bname *= *[\"'](" + Pattern.quote(getName()) + ")[\"']";
                    final GomValidationError error = new GomValidationError(
                            "Unknown property '" + getName() + "' for action " + gomLayoutEntry.getComponent() +
                                    ". GomProvider='" + gomEditorProvider.getUid() + '\'', this, detail
                    );
                    error.setErrorCode(
                            "fs-resource.fs.access.store.templatestore.gom.GomLayoutEntry_UnknownPropertyKey"
                    );
                    error.putContext("name", getName());
                    error.putContext(
                            "action", gomLayoutEntry.getComponent()
                    );
                    // Collects the allowed names so the error context can list them.
                    final Collection<String> possiblePropertyNames = new ArrayList<>();
                    for (Map.Entry<String, GomActionEntries.PropertyValue> entry : availableProperties.entrySet()) {
                        possiblePropertyNames.add(entry.getKey());
                    }
                    error.putContext("allowed", Arrays.toString(possiblePropertyNames.toArray()));
                    // An identifier with no properties at all gets a more specific error code,
                    // replacing the one set above.
                    if (layoutIdentifier.availableProperties().isEmpty()) {
                        error.setErrorCode(
                                "fs-resource.fs.access.store.templatestore.gom.GomLayoutEntry_NoPropertyDefinitionsAvailable"
                        );
                    }
                    throw error;
                }
                final GomActionEntries.PropertyValue value = availableProperties.get(getName());
                // Asks the property definition whether the text is one of its accepted values.
                if (!value.isValid(getValue())) {
                    // Regex that finds the value as element text, e.g. for the value 10 it matches
                    // the end of a line such as <PARAM name="x">10</.
                    String detail = ".*>(" + Pattern.quote(getValue()) + ")</";
                    final GomValidationError error = new GomValidationError(
                            "Invalid value '" + getValue() + "' for property '" + getName() +
                                    "' in layout entry (ADD) " + gomLayoutEntry.getComponent() + ". GomProvider='" +
                                    gomEditorProvider.getUid() + '\'', this, detail
                    );
                    error.setErrorCode(
                            "fs-resource.fs.access.store.templatestore.gom.GomLayoutEntry_InvalidPropertyValue"
                    );
                    error.putContext("property", getName());
                    error.putContext("value", getValue());
                    error.putContext("entry", gomLayoutEntry.getComponent());
                    // The allowed values come from the property definition, so the message shows
                    // what would have passed.
                    error.putContext("allowed", Arrays.toString(value.validValues().toArray()));
                    throw error;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof GomLayoutProperty)) {
                return false;
            }

            final GomLayoutProperty that = (GomLayoutProperty) o;

            // Equality uses only the name, compared with case, so two PARAM elements with the same
            // name and different values are equal.
            if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
                return false;
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hashes the name alone to stay in line with equals; a null name hashes to 0.
            return getName() != null ? getName().hashCode() : 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("GomLayoutProperty");
            sb.append("{_name='").append(getName()).append('\'');
            sb.append(", _value='").append(getValue()).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
