// Stands in for the installer runtime (no registry serves it): a screen of the installer.
package com.install4j.api.screens;

public interface InstallerScreen {
}
