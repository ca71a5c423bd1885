// Stands in for the installer runtime (no registry serves it): the environment of a screen's form components.
package com.install4j.api.formcomponents;

public interface FormEnvironment {
}
