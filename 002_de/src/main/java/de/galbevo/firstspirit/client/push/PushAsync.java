package de.galbevo.firstspirit.client.push;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whenever a method in a {@link de.galbevo.firstspirit.client.push.PushProvider} is annotated with <code>PushAsync</code>,
 * calling this method invokes the same method on each instance that is a {@link de.galbevo.firstspirit.client.push.PushProvider}
 * from the {@link de.galbevo.firstspirit.common.Service} the interface extends.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PushAsync {
}
