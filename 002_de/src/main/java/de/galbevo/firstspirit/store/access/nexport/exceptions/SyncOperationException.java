package de.galbevo.firstspirit.store.access.nexport.exceptions;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.store.access.feature.FeatureError;
import de.galbevo.firstspirit.store.access.nexport.SyncLoggingContext;
import de.galbevo.firstspirit.store.access.nexport.ValidationException;

import java.util.Collections;
import java.util.List;

/**
 * Throw this exception when something goes wrong on either side (import or export) of a synchronization operation.
 * Together with {@link de.galbevo.firstspirit.store.access.nexport.SyncLoggingContext} it allows to attach more
 * context information to the errors that occur on either side.
 */
public class SyncOperationException extends AccessRuntimeException
{
    private static final long serialVersionUID = -8269116834405189489L;

    @HideJavaDoc
    public SyncOperationException(boolean exceptionThrownDuringImport, RuntimeException exception)
    {
        // The message is built before the error code is set and draws on the current
        // SyncLoggingContext, so it reflects the operation and element active on this thread at
        // construction time.
        super(getMessage(exceptionThrownDuringImport, exception), exception);

        // The flag only selects the error code and the fallback label; the wrapped exception is
        // kept as the cause either way.
        if (exceptionThrownDuringImport)
        {
            setErrorCode("fs-resource.exception.nexport.ImportFailedException");
        }
        else
        {
            setErrorCode("fs-resource.exception.nexport.ExportFailedException");
        }
    }

    /**
     * Returns the errors of the given level if the cause of this exception is a {@link ValidationException}.
     *
     * @param level the severity to look for
     * @return the errors or an empty list
     */
    public List<FeatureError> getErrors(FeatureError.Level level)
    {
        final Throwable cause = this.getCause();
        // Only a direct ValidationException cause is checked; one nested deeper yields an empty
        // list.
        if (cause instanceof ValidationException)
        {
            return ((ValidationException) cause).getErrors(level);
        }

        return Collections.emptyList();
    }

    /**
     * Returns the errors of the given level which are not associated with a specific element, if the cause of this
     * exception is a {@link ValidationException}.
     *
     * @param level the severity to look for
     * @return the errors or an empty list
     */
    public List<FeatureError> getGlobalErrors(FeatureError.Level level)
    {
        final Throwable cause = this.getCause();
        if (cause instanceof ValidationException)
        {
            return ((ValidationException) cause).getGlobalErrors(level);
        }

        return Collections.emptyList();
    }

    /**
     * Produces e.g. "[ExternalSync - Import] failed at 'elem': msg"; the operation's own message
     * replaces "Import"/"Export" when one is set, and the "at" part is dropped without element
     * info.
     */
    private static String getMessage(boolean importOperation, RuntimeException exception)
    {
        StringBuilder builder = new StringBuilder("[ExternalSync - ");

        SyncLoggingContext.Operation operation = SyncLoggingContext.get().getCurrentOperation();
        if (operation != null)
        {
            builder.append(operation.getMessage()).append(']');
        }
        else
        {
            builder.append(importOperation ? "Import]" : "Export]");
        }

        builder.append(" failed");

        String elementInfo = SyncLoggingContext.get().getCurrentElementInfo();
        if (elementInfo != null)
        {
            builder.append(" at '").append(elementInfo).append('\'');
        }

        // A cause with a null message appends the text "null".
        builder.append(": ").append(exception.getMessage());

        return builder.toString();
    }
}
