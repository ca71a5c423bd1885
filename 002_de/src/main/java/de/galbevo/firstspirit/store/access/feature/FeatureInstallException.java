package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * An Exception representing an install operation error.
 * It holds a list of global {@link FeatureError}s and the {@link FeatureError}s found per element.
 */
public class FeatureInstallException extends UncheckedException {
    private static final long serialVersionUID = 1L;

    private final List<FeatureError> _globalErrors;
    private final Map<ElementReference, List<FeatureError>> _entryErrors;

    /**
     * Creates a new FeatureInstallException based on a List of global errors and a Map of Lists of element errors.
     *
     * @param globalErrors A List containing all global errors (e.g. a missing presentation channel)
     * @param entryErrors A Map associating elements with their found errors during installation.
     */
    public FeatureInstallException(final List<FeatureError> globalErrors, final Map<ElementReference, List<FeatureError>> entryErrors) {
        if (globalErrors != null) {
            // Null becomes an empty list so getGlobalErrors and message building never hit null.
            _globalErrors = globalErrors;
        } else {
            _globalErrors = new ArrayList<FeatureError>();
        }
        // entryErrors gets no such null guard, so a null map makes getEntryErrors and
        // getLocalizedMessage throw NullPointerException.
        _entryErrors = entryErrors;
        setErrorCode("fs-resource.fs.client.feature.InstallFeatureException");
    }

    /**
     * Returns a list of global errors.
     * @return global error list
     */
    public List<FeatureError> getGlobalErrors() {
        assert _globalErrors != null;
        // Read-only view of the stored list, so later changes by whoever passed it in still show
        // through.
        return Collections.unmodifiableList(_globalErrors);
    }

    /**
     * Returns a map of all element errors associated with their ElementReference.
     * @return the map of erroneous ElementReferences
     */
    public Map<ElementReference, List<FeatureError>> getEntryErrors() {
        return Collections.unmodifiableMap(_entryErrors);
    }

    @Override
    public String getMessage() {
        // Passing null takes the non-localized branch, so getMessage always returns the English
        // text.
        return getLocalizedMessage(null);
    }

    @Override
    public String getLocalizedMessage(ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();

        assert(_globalErrors != null);

        // delegate localization to the FeatureError instances
        if (bundle instanceof ExtendedResourceBundle) {
            ExtendedResourceBundle extendedBundle = (ExtendedResourceBundle)bundle;
            sb.append(extendedBundle.getString(getErrorCode()));

            for (FeatureError error : _globalErrors) {
                sb.append(". ").append(error.getLocalizedMessage(extendedBundle));
            }

            // Entry errors are appended in the map's iteration order, which depends on the Map
            // type the caller chose.
            for (List<FeatureError> errors : _entryErrors.values()) {
                for (FeatureError error : errors) {
                    sb.append(". ").append(error.getLocalizedMessage(extendedBundle));
                }
            }

            return sb.toString();
        }

        sb.append("Error installing feature");

        for (FeatureError error : _globalErrors) {
            // A null bundle makes each error use its English format pattern.
            sb.append(". ").append(error.getLocalizedMessage(null));
        }

        for (List<FeatureError> errors : _entryErrors.values()) {
            for (FeatureError error : errors) {
                sb.append(". ").append(error.getLocalizedMessage(null));
            }
        }

        return sb.toString();
    }
}
