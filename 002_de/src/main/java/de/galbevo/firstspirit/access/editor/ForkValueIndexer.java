/*
 * Wraps a CoreValueIndexer for one nesting level of a recursive index pass. Every append goes to
 * the delegate with its relevancy raised to at least this fork's own. Associations whose type
 * equals this fork's type are refused before they reach the delegate. appendAssociate checks depth
 * and association, then indexes the associate's form data one level deeper, with this fork as the
 * target, so nested appends keep the same relevancy floor.
 */
package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancies;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Treatment;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.or.schema.Entity;

import java.util.Date;

/**
 * ForkValueIndexer allows for recursively indexing objects and ensures, that
 * no type is recursively followed a second time. The object types are defined by the
 * {@link Associate#getType()} method, which must be implemented properly for
 * the types to match.<br/>
 *
 */
public class ForkValueIndexer implements CoreValueIndexer, ValueIndexer
{

  private final CoreValueIndexer _delegate;
  private final Object _type;
  /**
   * Current nesting level: compared against the delegate's getMaxLength and handed on as
   * currentLevel.
   */
  private final int _length;
  private final Relevancy _relevancy;
  private final Treatment _treatment;

  /*
   * ForkValueIndexer also implements the ValueIndexer interface. Calls of those
   * methods are forwarded to the CoreValueIndexer methods using the parameters
   * which are defined when the ForkValueIndexer is created.
   */

  public ForkValueIndexer(CoreValueIndexer delegate, Object type, int length, Relevancy relevancy, Treatment treatment)
  {
    _delegate = delegate;
    _type = type;
    _length = length;
    // A null relevancy becomes DEFAULT, so the floor used in Relevancies.max is never null.
    _relevancy = relevancy == null ? Relevancy.DEFAULT : relevancy;
    _treatment = treatment;
  }

  @Override
  public boolean associate(Entity entity)
  {
    return associate(EntityAssociate.on(entity));
  }

  @Override
  public boolean associate(Associate associate)
  {
    // Short-circuit: an associate of this fork's own type returns false without calling the
    // delegate, so the delegate does not record it either.
    return !associate.getType().equals(_type) && _delegate.associate(associate);
  }

  @Override
  public int getMaxLength()
  {
    return _delegate.getMaxLength();
  }

  @Override
  public void append(String name, String value)
  {
    append(name, value, _relevancy);
  }

  @Override
  public void append(String name, String value, Relevancy relevancy)
  {
    _delegate.append(name, value, Relevancies.max(_relevancy, relevancy));
  }

  @Override
  public void appendNumber(String str, Number number)
  {
    appendNumber(str, number, _relevancy);
  }

  @Override
  public void appendNumber(String str, Number number, Relevancy relevancy)
  {
    _delegate.appendNumber(str, number, Relevancies.max(_relevancy, relevancy));
  }

  @Override
  public void appendDate(String str, Date date)
  {
    appendDate(str, date, _relevancy);
  }

  @Override
  public void appendDate(String str, Date date, Relevancy relevancy)
  {
    _delegate.appendDate(str, date, Relevancies.max(_relevancy, relevancy));
  }

  @Override
  public void appendFormData(FormData formData, Language language, boolean followAssociations)
  {
    appendFormData(this, formData, language, null, _length, followAssociations);
  }

  @Override
  public void appendFormData(ValueIndexer appendTo, FormData formData, Language language, Object entityType, int currentLevel, boolean followAssociations)
  {
    _delegate.appendFormData(appendTo, formData, language, entityType, currentLevel, followAssociations);
  }

  @Override
  public boolean appendAssociate(Associate associate, Language language, boolean followAssociations)
  {
    // Past the maximum depth, only FOLLOW treatment goes on. For example, level 5 with a maximum
    // of 4 and any other treatment returns false without associating.
    if (_length > getMaxLength() && _treatment != Treatment.FOLLOW)
    {
      return false;
    }
    else if (!associate(associate))
    {
      return false;
    }

    final FormData formData = associate.getFormData();
    if (formData != null)
    {
      // Passing this fork and level + 1 routes nested content through this fork's relevancy floor
      // at the next depth.
      appendFormData(this, formData, language, associate.getType(), _length + 1, followAssociations);
    }
    return true;
  }
}
