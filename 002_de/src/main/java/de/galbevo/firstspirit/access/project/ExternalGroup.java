package de.galbevo.firstspirit.access.project;

/**
 * Represents an external group.
 * External groups contain only a name and a reference to an external group.
 * The external group will be matched against the names in the group repository
 * of FirstSPIRIT.
 *
 * <p><b><i>Scripting:</i></b></p>
 * <pre class="brush: javascript">
 * var externalGroup = project.createExternalGroup("FS-Administrators", "Administrators");
 * externalGroup.setExternalName("FS-Editors");
 * externalGroup.setAdmin(true);
 * </pre>
 *
 */
public interface ExternalGroup extends Group {

  /**
   * Returns the external name of this group. Now this is the name of the
   * FirstSPIRIT group that corresponds to this external group.
   *
   * @return the name of the corresponding group
   */
  String getExternalName();

  /**
   * Sets the external name of this group.
   *
   * @param name the external name
   */
  void setExternalName(String name);
}
