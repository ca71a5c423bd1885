// Stands in for the installer runtime (no registry serves it): a component on an installer form.
package com.install4j.api.formcomponents;

public interface FormComponent {
}
