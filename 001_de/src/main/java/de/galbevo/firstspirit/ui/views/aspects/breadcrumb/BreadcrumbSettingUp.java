package de.galbevo.firstspirit.ui.views.aspects.breadcrumb;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect through which a control fills in the breadcrumb it is given.
 */
public interface BreadcrumbSettingUp {
  /**
   * the aspect type
   */
  AspectType<BreadcrumbSettingUp> TYPE = new AspectType<BreadcrumbSettingUp>() {};

  /**
   * Receives the breadcrumb that the control is to fill.
   */
  void setUp(Breadcrumb breadcrumb);
}
