package de.galbevo.firstspirit.workflow.model;

import de.galbevo.firstspirit.access.Language;

/**
 * Workflows are designed as graphs that consist of three element types: Activities, States
 * and Transitions.
 */
public interface WorkflowElement {

  /**
   * Property that contains the name of this workflow element.
   */
  public static final String PROPERTY_NAME = "name";

  /**
   * Language-specific variant of the name property; presumably a language suffix is appended.
   */
  public static final String PROPERTY_NAME_LANGUAGE = "name_";

  /**
   * Property that contains a description for this workflow element.
   */
  public static final String PROPERTY_DESCRIPTION = "description";

  /**
   * Language-specific variant of the description property, used like the name variant.
   */
  public static final String PROPERTY_DESCRIPTION_LANGUAGE = "description_";

  /**
   * Returns the ID of this element. In particular, the ID is referenced to if this element
   * is part of a transition.
   *
   * @return the ID of this element.
   */
  public long getID();

  /**
   * Returns the internal UID of this element. A UID is unique in
   * a given workflow.
   *
   * @return the UID of this element.
   */
  public String getUid();

  /**
   * Retrieves the display name of this workflow element in the requested
   * language if possible. There is no guarantee for a result; <code>null</code> may be returned.
   *
   * @param language The language whose name is going to be returned
   * @return The element name according to the requested language
   */
  public String getDisplayName(Language language);

  /**
   * Retrieves the description of this workflow element.
   *
   * @return The element description
   */
  public String getDescription();

  /**
   * Retrieves the description of this workflow element in the requested
   * language if possible. There is no guarantee for a result; <code>null</code> may be returned.
   *
   * @param language The language whose description is going to be returned
   * @return The element description according to the requested language
   */
  public String getDescription(Language language);

  /**
   * Returns the type of this element.
   *
   * @return the type.
   */
  public int getType();

  /**
   * Returns the value for the given property.
   *
   * @param key the property we want to obtain a value for.
   * @return the wanted value.
   * @see #PROPERTY_NAME
   * @see #PROPERTY_DESCRIPTION
   */
  public Object getProperty(String key);

  /**
   * Returns the workflow this element is contained in.
   *
   * @return the workflow.
   */
  public Workflow getWorkflow();

  /**
   * The defined types for workflow elements.
   */
  public static final int   ACTIVITY = 0;
  /**
   * Type codes returned by getType: 0 activity, 1 state, 2 transition.
   */
  public static final int   STATE = 1;
  public static final int   TRANSITION = 2;

}
