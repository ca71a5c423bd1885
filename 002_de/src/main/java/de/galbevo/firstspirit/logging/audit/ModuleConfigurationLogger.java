package de.galbevo.firstspirit.logging.audit;

/**
 * AuditLogger for module configurations
 */
public class ModuleConfigurationLogger extends AuditLogger<Void> {

  private static final long serialVersionUID = 1L;

  /**
   * Provide the module info formatively to be used with the Mapped Diagnostic Context.
   *
   * @param moduleName module name
   * @param version module version
   * @return the formatted module information
   */
  public static String getModuleInformation(final String moduleName, final String version) {

    // Example: "cms", "1.2" gives 'cms v1.2' with the single quotes included.
    return '\'' + moduleName + " v" + version + '\'';
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {

    // The generic text is used when the module MDC key is not set on this thread.
    String moduleName = "module configuration of unknown module";

    final String serviceName = this.getModuleInformation();
    if (serviceName != null) {
      moduleName = "module configuration of module " + serviceName;
    }
    return moduleName;
  }
}
