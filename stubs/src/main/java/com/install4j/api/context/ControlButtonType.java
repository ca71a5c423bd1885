// Stands in for the installer runtime (no registry serves it): the wizard's navigation buttons.
package com.install4j.api.context;

public enum ControlButtonType {
    NEXT, PREVIOUS
}
