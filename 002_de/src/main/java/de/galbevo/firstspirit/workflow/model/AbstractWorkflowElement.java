/*
 * Base class for workflow elements such as activities and states. It holds a numeric id, a type
 * code, a name and a description, plus names and descriptions per language, keyed by language
 * abbreviation. Subclasses handle their own property keys in setProperty and getProperty and pass
 * unknown keys here. Equality and hashing use the id alone.
 */
package de.galbevo.firstspirit.workflow.model;

import de.galbevo.firstspirit.access.Language;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractWorkflowElement implements WorkflowElement, Serializable
{
  /**
   * Back reference to the owning workflow; being transient, default deserialization leaves it
   * null.
   */
  protected transient WorkflowImpl workflow = null;

  protected Map<String, String> _names;
  protected Map<String, String> _descriptions;
  protected long id;
  protected String name;
  protected String description;

  /**
   * Stays -1 until a subclass sets it; ActivityImpl uses 0 and StateImpl uses 1.
   */
  int type = -1;


  public AbstractWorkflowElement()
  {
    super();
    this._names = new HashMap<String, String>();
    this._descriptions = new HashMap<String, String>();
    // -1 marks an element with no id yet; since equals compares ids, two such elements are equal.
    this.id = -1L;
    this.name = null;
    this.description = null;
  }


  protected AbstractWorkflowElement( WorkflowImpl workflow, int type, long id )
  {
    this();
    this.workflow = workflow;
    this.type = type;
    this.id = id;
  }


  @Override
  public String toString()
  {
    return name;
  }


  @Override
  public long getID()
  {
    return id;
  }


  @Override
  public String getUid()
  {
    return name;
  }


  @Override
  public String getDisplayName( Language language )
  {
    // Replaces a null map with an empty one, so the lookup then returns null instead of throwing.
    if ( _names == null )
    {
      _names = new HashMap<String, String>();
    }
    return _names.get( language.getAbbreviation() );
  }


  @Override
  public String getDescription()
  {
    return description;
  }


  @Override
  public String getDescription( Language language )
  {
    if ( _descriptions == null )
    {
      _descriptions = new HashMap<String, String>();
    }
    return _descriptions.get( language.getAbbreviation() );
  }


  @Override
  public int getType()
  {
    return type;
  }


  /**
   * Keys "name" and "description" set the plain fields. Keys with the prefix "name_" or
   * "description_" store under the rest of the key, so "name_DE" stores the value under "DE".
   * Non-String values and unknown keys are silently ignored.
   */
  protected void setProperty( String key, Object value )
  {
    if ( key.equals( "name" ) && value instanceof String )
    {
      name = (String) value;
    }
    else if ( key.equals( "description" ) && value instanceof String )
    {
      description = (String) value;
    }
    else if ( key.startsWith( "name_" ) && value instanceof String )
    {
      _names.put( key.substring( "name_".length() ), (String) value );
    }
    else if ( key.startsWith( "description_" ) && value instanceof String )
    {
      _descriptions.put( key.substring( "description_".length() ), (String) value );
    }
  }


  /**
   * Reads back the same keys that setProperty writes; unknown keys give null.
   */
  @Override
  public Object getProperty( String key )
  {
    if ( key.equals( "name" ) )
    {
      return name;
    }
    else if ( key.equals( "description" ) )
    {
      return description;
    }
    else if ( key.startsWith( "name_" ) )
    {
      return _names.get( key.substring( "name_".length() ) );
    }
    else if ( key.startsWith( "description_" ) )
    {
      return _descriptions.get( key.substring( "description_".length() ) );
    }
    else
    {
      return null;
    }
  }


  @Override
  public Workflow getWorkflow()
  {
    return workflow;
  }


  @Override
  public int hashCode()
  {
    // Folds the 64-bit id into an int, consistent with equals using only the id.
    return (int) (id ^ (id >>> 32));
  }


  @Override
  public boolean equals( Object obj )
  {
    // Any two elements with the same id are equal, even an activity and a state.
    return (obj instanceof AbstractWorkflowElement && id == ((AbstractWorkflowElement) obj).id);
  }
}
