package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating that the caller of the annotated method <b>MUST</b>
 * remember the result of the method (e.g. object creation) otherwise unwanted
 * side effects will occur (normally incorrect behaviour). No mandatory
 * arguments!
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Mandatory {
}
