package de.galbevo.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This is a marker annotation to mark interfaces, types, or methods only
 * for internal use and to hide them from the user in JavaDoc.
 * </p>
 *
 * <p>
 * APIs marked using this annotation are not intended for an interface for external application
 * development and are not declared stable for use outside of this product.
 * </p>
 */
@Documented
@Target({
  // Also allowed on fields and constructors. CLASS retention keeps the marker in class files but
  // makes it invisible to reflection, unlike the RUNTIME markers ApiDoc and GomDoc. The annotation
  // and its nested enum carry it themselves so they are hidden too. A bare @HideJavaDoc means
  // reason INTERNAL with an empty comment.
  ElementType.METHOD,
  ElementType.TYPE,
  ElementType.FIELD,
  ElementType.CONSTRUCTOR
})
@Retention(RetentionPolicy.CLASS)
@HideJavaDoc
public @interface HideJavaDoc {

  /**
   * <p>
   * The reason why an entity is hidden from the JavaDoc.
   * </p>
   * <p>
   * {@link Reason#INTERNAL}: Used for internal APIs which will not be used by API users.
   * </p>
   * <p>
   * {@link Reason#FUTURE_API}: Used for experimental APIs which will be used by API user in future.
   * </p>
   */
  @HideJavaDoc
  public static enum Reason {
    /**
     * Used for entities which are only meant for internal use.
     */
    @HideJavaDoc
    INTERNAL,

    /**
     * Used for experimental entities which may become API in future.
     */
    @HideJavaDoc
    FUTURE_API;
  }

  /**
   * <p>
   * The reason why an entity is hidden from the JavaDoc.
   * </p>
   * <p>
   * The following markup will result in a usage of {@link Reason#INTERNAL}.
   * <code><pre>&#64HideJavaDoc</pre></code>
   * </p>
   * @return the reason why an entity is hidden from JavaDoc.
   * @see Reason
   */
  Reason reason() default Reason.INTERNAL;

  /**
   * <p>
   * A human comment to annotation for JavaDoc reason.
   * </p>
   * <p>
   * <strong>Note:</strong> The comment is for a human reader only. It will
   * be ignored by a java/javac.
   * </p>
   * @return the JavaDoc comment. Default is an empty string.
   */
  String comment() default "";
}
