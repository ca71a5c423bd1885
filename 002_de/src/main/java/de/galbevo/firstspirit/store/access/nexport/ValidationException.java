package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.store.access.feature.FeatureError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An exception thrown to indicate that a syncronization step cannot be continue due to errors in the project.
 *
 */
public class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final List<FeatureError> _errors;
    private final List<FeatureError> _globalErrors;

    /**
     * The message is followed directly by the ERROR-level entries, with no separator between them;
     * the collections are copied, so later changes to them do not show here.
     */
    ValidationException(final String message, final Collection<FeatureError> errors, final Collection<FeatureError> globalErrors) {
        super(message + toErrorsString(errors, globalErrors));
        _errors = new ArrayList<FeatureError>(errors);
        _globalErrors = new ArrayList<FeatureError>(globalErrors);
    }

    /**
     * Returns errors for all processed entities.
     *
     * @param level optional error level
     * @return list of non global errors
     */
    public List<FeatureError> getErrors(final FeatureError.Level level) {
        if (level == null) {
            // Without a level the stored list itself is returned, so a caller changing it changes
            // this exception.
            return _errors;
        }

        return filterErrors(level, _errors);
    }

    /**
     * Returns all the global errors which caused the exception to be thrown.
     *
     * @param level optional error level
     * @return list of global errors
     */
    public List<FeatureError> getGlobalErrors(final FeatureError.Level level) {
        if (level == null) {
            // As with getErrors, a null level returns the stored list, not a copy.
            return _globalErrors;
        }

        return filterErrors(level, _globalErrors);
    }

    @SafeVarargs
    private static String toErrorsString(final Collection<FeatureError>... errors) {
        final StringBuilder sb = new StringBuilder();
        for (final Collection<FeatureError> collection : errors) {
            for (final FeatureError error : collection) {
                // Only ERROR entries go into the message; entries of any other level are left out,
                // so with none the message is unchanged. Two errors give "ERROR a, ERROR b".
                if (error.getErrorLevel() == FeatureError.Level.ERROR) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(error.getErrorLevel()).append(' ').append(error.getMessage());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns a new list in the original order, empty when no error has the given level.
     */
    private static List<FeatureError> filterErrors(final FeatureError.Level level, final Collection<FeatureError> errors) {
        final List<FeatureError> result = new ArrayList<FeatureError>(errors.size());
        for (final FeatureError error : errors) {
            if (error.getErrorLevel() == level) {
                result.add(error);
            }
        }

        return result;
    }
}
