package de.galbevo.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element as being only visible for testing purposes.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VisibleForTesting {


}
