// Stands in for the installer runtime (no registry serves it): progress shown on a splash screen.
package com.install4j.runtime.installer.frontend;

import com.install4j.api.context.ProgressInterface;

public interface SplashProgressInterface extends ProgressInterface {
}
