/*
 * Mutable bundle of the parameters used when firing a workflow transition: the transition, due
 * date, priority, custom data, comment and editors. The due date is kept as epoch milliseconds,
 * with -1 meaning none, and the getters and setters convert between that value and a nullable
 * Date. The custom data can be read or set either as raw Data or through a DataWrappingFormData
 * view.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TransitionParametersImpl implements TransitionParameters {

  private Transition _transition;
  /**
   * Epoch milliseconds, or -1 when no due date was given. For example, null is stored as -1 and
   * read back as null.
   */
  private long _dueDate;
  private Task.Priority _priority;
  private Data _customData;
  private String _comment;
  private List<Principal> _editors;
  
  public TransitionParametersImpl(Transition transition,
                                  Date dueDate,
                                  Task.Priority priority,
                                  Data customData,
                                  String comment,
                                  List<Principal> editors)
  {
    this._transition = transition;
    
    if (dueDate != null)
    {
      _dueDate = dueDate.getTime(); 
    }
    else
    {
      _dueDate = -1;
    }
    
    this._priority = priority;
    this._customData = customData;
    this._comment = comment;
    this._editors = editors;
  }
  
  public Transition getTransition()
  {
    return this._transition;
  }
  
  public void setTransition(Transition transition)
  {
    this._transition = transition;
  }

  public Date getDueDate()
  {
    if (_dueDate != -1)
    {
      return new Date(_dueDate);
    }
    
    return null;
  }

  public void setDueDate(Date dueDate)
  {
    if (dueDate != null)
    {
      _dueDate = dueDate.getTime(); 
    }
    else
    {
      _dueDate = -1;
    }
  }

  public Task.Priority getPriority()
  {
    return _priority;
  }
  
  public void setPriority(Task.Priority priority)
  {
    _priority = priority;
  }

  /**
   * Wraps the same Data in a new DataWrappingFormData on each call, so edits made through the view
   * reach the stored Data.
   */
  public FormData getCustomFormData()
  {
    return (_customData != null)? new DataWrappingFormData(_customData) : null;
  }

  /**
   * Only a DataWrappingFormData is unwrapped and stored. Any other FormData, or null, leaves the
   * current custom data unchanged.
   */
  public void setCustomFormData(FormData customFormData)
  {
    if (customFormData instanceof DataWrappingFormData)
    {
      setCustomData(((DataWrappingFormData)customFormData).getData());
    }
  }

  public Data getCustomData()
  {
    return _customData;
  }

  public void setCustomData(Data customData)
  {
    _customData = customData;
  }
  
  public String getComment()
  {
    return _comment;
  }

  public void setComment(String comment)
  {
    _comment = comment;
  }

  /**
   * Returns the stored list itself, so changes to it affect these parameters. When no editors are
   * stored, it returns the immutable empty list instead of null.
   */
  public List<Principal> getEditors()
  {
    if (_editors != null)
    {
      return _editors;
    }
    
    return Collections.emptyList();
  }

  public void setEditors(List<Principal> editors)
  {
    _editors = editors;
  }
}
