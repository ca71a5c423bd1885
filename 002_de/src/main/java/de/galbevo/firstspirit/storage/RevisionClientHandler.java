/*
 * Post-processes remote call results so that returned RevisionImpl objects get the handler's
 * repository manager, whether returned alone, in a collection declared with a Revision element
 * type, or in a RevisionImpl array. Null and other values go to the superclass. Any collection is
 * returned directly, whether or not its elements were updated.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.io.ExtendedClientHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * A {@link ExtendedClientHandler} subclass that attaches the repository manager to returned revisions.
 */
public class RevisionClientHandler extends ExtendedClientHandler {

    @Override
    protected Object unpackReturnValue(final Method method, final Object returnValue) throws IOException {
        if (returnValue != null) {
            final Class<?> returnType = returnValue.getClass();
            // Checks the runtime class of the value, not the method's declared return type, so
            // subclasses of RevisionImpl also match.
            if (RevisionImpl.class.isAssignableFrom(returnType)) {
                ((RevisionImpl) returnValue).setRepositoryManager(getRepositoryManager());
                return returnValue;
            } else if (Collection.class.isAssignableFrom(returnType)) {
                // check for generic type
                final Type type = method.getGenericReturnType();
                if (type instanceof ParameterizedType) {
                    final ParameterizedType pt = (ParameterizedType) type;
                    final Type[] typeArgs = pt.getActualTypeArguments();
                    // Only a type argument that is a plain Class counts; wildcards and type
                    // variables fail the instanceof check and leave the elements untouched. Each
                    // element is then cast to RevisionImpl.
                    if (typeArgs.length == 1 && typeArgs[0] instanceof Class
                            && Revision.class.isAssignableFrom((Class) typeArgs[0])) {
                        for (final Object revision : (Collection<?>) returnValue) {
                            ((RevisionImpl) revision).setRepositoryManager(getRepositoryManager());
                        }
                    }
                }
                return returnValue;
            } else if (returnType.isArray() && returnType.getComponentType() == RevisionImpl.class) {
                for (final RevisionImpl revision: (RevisionImpl[]) returnValue) {
                    revision.setRepositoryManager(getRepositoryManager());
                }
                return returnValue;
            }
        }
        return super.unpackReturnValue(method, returnValue);
    }
}
