// Stands in for the installer runtime (no registry serves it): where an installer shows progress.
package com.install4j.api.context;

public interface ProgressInterface {
}
