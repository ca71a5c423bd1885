// Stands in for the installer runtime (no registry serves it): an action the installer runs.
package com.install4j.api.actions;

public interface InstallAction {
}
