/*
 * A Quickstart subclass whose only added behaviour is to report the WEBEDIT type; construction is
 * passed straight to QuickstartImpl.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.admin.WebEditQuickstart;
import de.galbevo.firstspirit.access.project.Project;

public class WebEditQuickstartImpl extends QuickstartImpl implements WebEditQuickstart
{
  public WebEditQuickstartImpl(Project project)
  {
    super(project);
  }

  @Override
  public Quickstart.Type getType()
  {
    return Quickstart.Type.WEBEDIT;
  }
}
