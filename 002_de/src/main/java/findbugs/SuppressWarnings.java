package findbugs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code where the named static-analysis warnings are intended and shall not be reported.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressWarnings {
  String[] value() default {};
}
