/*
 * Describes one problem found while processing a feature, as a Code plus string parameters and at
 * most one element or entity reference. Each Code carries a severity Level, a resource key and a
 * positional format pattern used as the unlocalized fallback text. Messages come either from
 * formatting that pattern with the parameters or from looking up the key in an
 * ExtendedResourceBundle taken from LookUp or passed in. The public constructors all route into
 * one private constructor, which rejects having both references at once. Equality and hashing use
 * only the code and parameters, and ordering uses only the formatted message.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.or.EntityInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * This class describes errors and warnings that may occur during creation, validation and installation
 * of {@link de.galbevo.firstspirit.store.access.feature.Feature}s.
 */
public class FeatureError implements Serializable, Comparable<FeatureError> {
    /**
     * Fixed at 1, so serialized instances stay readable as long as the field layout stays
     * compatible; changing it makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Level determines the severity of a given FeatureError.
     */
    public enum Level { WARNING, ERROR }

    /**
     * The error codes identify all errors that can occur during the processing of features.
     * Each error code has an error level and a parameterized error text.
     */
    public enum Code {
        /**
         * Each pattern uses positional placeholders, so %1$s takes parameter index 0, %2$s takes
         * index 1 and so on; a parameter array shorter than the highest placeholder makes
         * getMessage throw MissingFormatArgumentException.
         */
        UNSUPPORTED_FEATURE_VERSION(Level.ERROR, "fs-resource.fs.client.feature.FeatureError.UnsupportedFeatureFileVersion", "Unsupported feature file version: %1$s"),
        MISSING_LANGUAGE(Level.WARNING,          "fs-resource.fs.client.feature.FeatureError.MissingLanguage",                "Language '%1$s' not found"),
        MISSING_FONT(Level.WARNING,              "fs-resource.fs.client.feature.FeatureError.MissingFont",                    "Font '%1$s' not found"),
        MISSING_RESOLUTION(Level.WARNING,        "fs-resource.fs.client.feature.FeatureError.MissingResolution",              "Resolution '%1$s' not found"),
        MISSING_TEMPLATE_SET(Level.WARNING,      "fs-resource.fs.client.feature.FeatureError.MissingTemplateSet",             "Template set '%1$s' not found"),
        MISSING_METADATA_TEMPLATE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.MissingMetadataTemplate",        "Metadata template '%1$s' not found"),
        MISSING_USER(Level.WARNING,              "fs-resource.fs.client.feature.FeatureError.MissingUser",                    "User '%1$s' not found"),
        MISSING_PRESENTATION_CHANNEL(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.MissingPresentationChannel",  "Presentation channel '%1$s' not found"),
        MISSING_EDITORIAL_LANGUAGE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.MissingEditorialLanguage",      "Editorial language '%1$s' not found"),
        MISSING_GROUP(Level.WARNING,             "fs-resource.fs.client.feature.FeatureError.MissingGroup",                   "Group '%1$s' not found"),
        MISSING_EXTERNAL_GROUP(Level.WARNING,    "fs-resource.fs.client.feature.FeatureError.MissingExternalGroup",           "External group '%1$s' not found"),
        MISSING_PROJECT( Level.WARNING,             "fs-resource.fs.client.feature.FeatureError.MissingProject",                     "Project '%1$s' not found"),
        /**
         * Patterns with four placeholders expect the parameters in the order id, projectId, uid,
         * type, as the pattern text shows.
         */
        MISSING_SCHEDULE_ENTRY_REFERENCE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.BrokenScheduleEntryRef", "Broken schedule entry reference (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        MISSING_PROJECT_REFERENCE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.BrokenProjectRef",              "Broken project reference (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        BROKEN_ENTRY_REFERENCE(Level.ERROR,      "fs-resource.fs.client.feature.FeatureError.BrokenEntryRef",              "Broken reference to other feature entry (id=%1$s)"),
        BROKEN_PARENT_REFERENCE(Level.ERROR,     "fs-resource.fs.client.feature.FeatureError.BrokenParentRef",             "Broken reference to required parent element (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        BROKEN_ID_REFERENCE(Level.ERROR,         "fs-resource.fs.client.feature.FeatureError.BrokenIdRef",                 "Broken id reference (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        BROKEN_PROJECT_ID_REFERENCE(Level.ERROR, "fs-resource.fs.client.feature.FeatureError.BrokenProjectIdRef",           "Broken project id reference (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        /**
         * Shares the resource key and pattern of BROKEN_ID_REFERENCE and differs only in level, so
         * the text of both is identical and only getErrorLevel tells them apart; the following
         * MISSING and TYPE_MISMATCH pairs work the same way.
         */
        MISSING_ID_REFERENCE(Level.WARNING,         "fs-resource.fs.client.feature.FeatureError.BrokenIdRef",          "Broken id reference (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        MISSING_PROJECT_ID_REFERENCE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.BrokenProjectIdRef",    "Broken project id reference (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s)"),
        BROKEN_TYPE_ID_REFERENCE(Level.ERROR,         "fs-resource.fs.client.feature.FeatureError.IdRefMismatch",          "Id reference type mismatch (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s, local type=%5$s)"),
        BROKEN_TYPE_PROJECT_ID_REFERENCE(Level.ERROR, "fs-resource.fs.client.feature.FeatureError.ProjectIdRefMismatch",   "Project id reference type mismatch (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s, local type=%5$s)"),
        TYPE_MISMATCH_ID_REFERENCE(Level.WARNING,         "fs-resource.fs.client.feature.FeatureError.IdRefMismatch",          "Id reference type mismatch (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s, local type=%5$s)"),
        TYPE_MISMATCH_PROJECT_ID_REFERENCE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.ProjectIdRefMismatch", "Project id reference type mismatch (id=%1$s, projectId=%2$s, uid='%3$s', type=%4$s, local type=%5$s)"),
        /**
         * The third placeholder receives the list of referencing elements already joined into one
         * string, since every parameter is a String.
         */
        REQUIRED_INCOMING_REFERENCE(Level.ERROR, "fs-resource.fs.client.feature.FeatureError.RequiredIncomingReference",     "Unable to delete element '%1$s' (id=%2$s). The element is still referenced by the following elements: %3$s"),
        /**
         * Entity patterns take six parameters in the order entityId, entityUuid, entityType,
         * schemaId, projectId, schemaUid, matching the placeholder order in the text.
         */
        BROKEN_ENTITY_AGGREGATING_REFERENCE(Level.ERROR, "fs-resource.fs.client.feature.FeatureError.BrokenAggregatingEntityRef", "Broken aggregating entity reference (entityId=%1$s, entityUuid='%2$s', entityType='%3$s', schemaId=%4$s, projectId=%5$s, schemaUid='%6$s')"),
        BROKEN_ENTITY_SCHEMA_REFERENCE(Level.ERROR,  "fs-resource.fs.client.feature.FeatureError.BrokenEntitySchemaRef",       "Broken entity schema reference (schemaId=%1$s, projectId=%2$s, schemaUid='%3$s')"),
        BROKEN_ENTITY_REFERENCE(Level.WARNING,       "fs-resource.fs.client.feature.FeatureError.BrokenEntityRef",            "Broken entity reference (entityId=%1$s, entityUuid='%2$s', entityType='%3$s', schemaId=%4$s, projectId=%5$s, schemaUid='%6$s')"),
        /**
         * The pattern uses %1$s to %3$s and %5$s but never %4$s, so the parameter array needs at
         * least five entries while its fourth entry is not shown in the fallback text.
         */
        MISSING_ENTITY_TYPE(Level.ERROR,             "fs-resource.fs.client.feature.FeatureError.MissingEntityType",          "Entity type '%5$s' not found in local schema (schemaId=%1$s, projectId=%2$s, schemaUid='%3$s')"),
        INCOMPATIBLE_ENTITY_TYPE(Level.ERROR,        "fs-resource.fs.client.feature.FeatureError.IncompatibleEntityType",     "Entity type '%5$s' incompatible in local schema (schemaId=%1$s, projectId=%2$s, schemaUid='%3$s')"),
        BROKEN_SCHEMA_REFERENCE(Level.ERROR,         "fs-resource.fs.client.feature.FeatureError.BrokenSchemaRef",            "Broken schema reference (schemaId=%1$s, projectId=%2$s, schemaUid='%3$s')"),
        ENTITY_TYPE_OBSOLETE_ATTRIBUTE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.EntityTypeObsoleteAttribute",  "Local entity type '%1$s' contains obsolete attribute '%2$s'"),
        ENTITY_TYPE_MISSING_ATTRIBUTE(Level.WARNING, "fs-resource.fs.client.feature.FeatureError.EntityTypeMissingAttribute",   "Attribute '%2$s' is missing in local entity type '%1$s'");

        /**
         * Severity that FeatureError.getErrorLevel reports for every error built with this code.
         */
        private final Level _level;
        /**
         * Resource key passed to ExtendedResourceBundle.getString for localized text.
         */
        private final String _errorCode;
        /**
         * Fallback pattern handed to String.format when no bundle is available.
         */
        private final String _message;

        Code(final Level level, final String errorCode, final String message) {
            _level = level;
            _errorCode = errorCode;
            _message = message;
        }

        /**
         * @return the error level
         */
        @HideJavaDoc
        public Level getErrorLevel() {
            return _level;
        }

        /**
         * @return the error code (resource)
         */
        @HideJavaDoc
        private String getErrorCode() {
            // Private, yet still reachable from the enclosing FeatureError because nested types
            // share access; getLocalizedMessage uses it as the bundle key.
            return _errorCode;
        }

        /**
         * @return the log message (pattern)
         */
        @HideJavaDoc
        private String getMessage() {
            // Read only by FeatureError.getMessage to format the unlocalized text.
            return _message;
        }
    }

    private final Code _error;
    /**
     * Values that fill the Code's placeholders; for reference-based errors they are built from the
     * reference rather than supplied directly.
     */
    private final String[] _parameters;
    private final ElementReference _elementReference; // null for non-element errors and entity reference errors
    private final EntityReference _entityReference; // null for non-entity errors and non-entity element reference errors

    /**
     * For errors tied to no element or entity; calling with no parameters yields an empty array,
     * which only suits a pattern without placeholders.
     */
    @HideJavaDoc
    public FeatureError(final Code error, final String... parameters) {
        this(error, null, null, parameters);
    }

    /**
     * The reference must not be null, because toStringArray is called on it before the private
     * constructor runs; the final parameter array is whatever that call builds from the reference
     * and the extra parameters.
     */
    @HideJavaDoc
    public FeatureError(final Code error, final ElementReference elementReference, final String... parameters) {
        this(error, elementReference, null, elementReference.toStringArray(parameters));
    }

    /**
     * Entity errors take no extra parameters: all placeholder values come from
     * entityReference.toStringArray(), and a null reference fails with NullPointerException on
     * that call.
     */
    @HideJavaDoc
    public FeatureError(final Code error, final EntityReference entityReference) {
        this(error, null, entityReference, entityReference.toStringArray());
    }

    /**
     * Either reference may be null, but not both may be set; this is the only place that rule is
     * checked.
     */
    @HideJavaDoc
    private FeatureError(final Code error, final ElementReference elementReference, final EntityReference entityReference, final String[] parameters) {
        if (elementReference != null && entityReference != null) {
            throw new IllegalArgumentException("Ambiguous error reference, both ElementReference and EntityReference are present.");
        }
        this._error = error;
        // The array is stored as given without copying, so a caller that passes its own array to
        // the varargs constructor and later modifies it changes this error's message, equality and
        // hash.
        this._parameters = parameters;
        this._elementReference = elementReference;
        this._entityReference = entityReference;
    }

    /**
     * @return the error code of this FeatureError
     */
    public Code getErrorCode() {
        return _error;
    }

    /**
     * @return the severity of this FeatureError (WARNING or ERROR)
     */
    public Level getErrorLevel() {
        // Delegates to the Code, so severity is fixed by the code and cannot differ between two
        // errors with the same code.
        return _error.getErrorLevel();
    }

    /**
     * @return the readable error message for this FeatureError
     */
    public String getMessage() {
        // Casting to Object[] makes the array elements the format arguments; for example,
        // MISSING_FONT with {"Arial"} yields "Font 'Arial' not found".
        return String.format(_error.getMessage(), (Object[])_parameters);
    }

    /**
     * Returns the associated BasicElementInfo that is referenced by this FeatureError.
     *
     * @return The associated BasicElementInfo object.
     */
    @HideJavaDoc
    public BasicElementInfo getBasicElementInfo() throws NoSuchElementException {
        // Returns null when the error carries no element reference; otherwise converts the
        // reference on every call, with nothing cached here.
        return _elementReference != null ? _elementReference.toBasicElementInfo() : null;
    }

    /**
     * @return the entity info referenced by this feature error.
     */
    @HideJavaDoc
    public EntityInfo getEntityInfo() {
        // Returns null for errors without an entity reference; otherwise converts on each call.
        return _entityReference != null ? _entityReference.toEntityInfo() : null;
    }

    /**
     * @return the (optionally) associated element reference
     */
    @HideJavaDoc
    public ElementReference getElementReference() {
        return this._elementReference;
    }

    /**
     * @return the (optionally) associated entity reference
     */
    @HideJavaDoc
    public EntityReference getEntityReference() {
        return this._entityReference;
    }

    /**
     * Returns the error message for this FeatureError using the localized resource bundle from
     * the {@link de.galbevo.common.LookUp}.
     *
     * @return the localized error message for this FeatureError.
     */
    @HideJavaDoc
    public String getLocalizedMessage() {
        // The looked-up bundle goes to the overload below, which falls back to the unlocalized
        // pattern if it is null.
        final ExtendedResourceBundle bundle = LookUp.get(ExtendedResourceBundle.class);
        return getLocalizedMessage(bundle);
    }

    /**
     * Returns the error message for this FeatureError using the specified localized resource bundle.
     *
     * @param bundle The localized resource bundle to use to construct the message.
     *
     * @return The localized error message translated using the specified resource bundle.
     */
    @HideJavaDoc
    public String getLocalizedMessage(final ExtendedResourceBundle bundle) {
        if (bundle != null) {
            // The bundle receives the resource key and the raw parameters; how placeholders are
            // substituted is up to the bundle, not the Code's pattern.
            return bundle.getString(_error.getErrorCode(), _parameters);
        }
        return getMessage();
    }

    @HideJavaDoc
    @Override
    public int compareTo(final FeatureError fe) {
        // Orders alphabetically by the unlocalized formatted text, not by level or code, so "Font
        // 'X' not found" sorts before "Language 'de' not found"; both messages are formatted anew
        // on each comparison.
        return getMessage().compareTo(fe.getMessage());
    }

    @HideJavaDoc
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof FeatureError) {
            final FeatureError fe = (FeatureError)obj;
            // References take no part in equality, so two errors with equal code and equal
            // parameter arrays are equal even if they point at different objects; Arrays.equals
            // compares element by element.
            return this._error == fe._error && Arrays.equals(_parameters, fe._parameters);
        }
        return false;
    }

    @HideJavaDoc
    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal errors hash alike; a null parameter
        // array contributes 0 via Arrays.hashCode.
        return _error.hashCode() ^ Arrays.hashCode(_parameters);
    }

    @Override
    public String toString() {
        // Produces text such as "WARNING Font 'Arial' not found", always from the unlocalized
        // pattern.
        return getErrorLevel().toString() + ' ' + getMessage();
    }
}
