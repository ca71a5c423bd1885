package de.galbevo.firstspirit.server.authentication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify that a {@link javax.security.auth.spi.LoginModule} should be excluded from the login process, iff single-sign-on is requested
 * by the client.
 * This is typical for LoginModules, which do automatic authentication (i.e., from NT, Unix, or Kerberos environment).
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SingleSignOnModule {
}
