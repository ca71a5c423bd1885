package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.ApiDoc;

/**
 * Documentation for a GOM attribute.
 */
public class GomAttributeDoc extends GomValueDoc
{
  private final String _defaultValue;
  private final boolean _mandatory;
  private final GomTypeDoc _type;
  private final String _condition;
  private final String _conditionAttribute;
  private final String _implied;
  private final Class<? extends GomSuggester> _suggester;

  /**
   * Values are stored as given without checks, so default, condition, condition attribute, implied
   * value and suggester may all be null. The type must be non-null for toString to work.
   */
  public GomAttributeDoc(String name,
                         String description,
                         String since,
                         boolean deprecated,
                         boolean mandatory,
                         GomTypeDoc type,
                         String defaultValue,
                         String condition,
                         String conditionAttribute,
                         String implied,
                         Class<? extends GomSuggester> suggester)
  {
    super(name, description, since, deprecated);
    _type = type;
    _mandatory = mandatory;
    _defaultValue = defaultValue;
    _condition = condition;
    _conditionAttribute = conditionAttribute;
    _implied = implied;
    _suggester = suggester;
  }

  /**
   * @return Default value for this attribute in text form. Maybe null.
   */
  @ApiDoc(
      since = "4.0",
      comment = "Default value for this attribute in text form. Maybe null."
  )
  public String getDefaultValue()
  {
    return _defaultValue;
  }

  /**
   * @return {@code true}, if the attribute is mandatory.
   */
  @ApiDoc(
      since = "4.0",
      comment = "Indicates, whether the attribute is mandatory."
  )
  public boolean isMandatory()
  {
    return _mandatory;
  }

  /**
   * @return The type description for this attribute.
   */
  @ApiDoc(
      since = "4.0",
      comment = "Returns the type documentation for this attribute."
  )
  public GomTypeDoc getType()
  {
    return _type;
  }

  /**
   * @return required value, if this is a conditional element.
   * @since 4.2
   */
  @ApiDoc(
    since = "4.2",
    comment = "Returns the required value, if this is a conditional element."
  )
  public String getCondition()
  {
    return _condition;
  }

  /**
   * @return attribute name of required condition value, if this is a conditional attribute.
   *
   * @since 5.0.100
   */
  @ApiDoc(
    since = "5.0.100",
    comment = "Returns the attribute name of required condition value, if this is a conditional element."
  )
  public String getConditionAttribute()
  {
    return _conditionAttribute;
  }

  /**
   * @return the implied value of this attribute
   */
  public String getImpliedValue()
  {
    return _implied;
  }

  /**
   * @return the {@link GomSuggester GOM suggester} of this attribute
   */
  public Class<? extends GomSuggester> getSuggester()
  {
    return _suggester;
  }

  /**
   * Format is an optional "!! " for mandatory, then "?cond? " when a condition is set, then the
   * base text and the type. For example, a mandatory attribute with condition "x" prints as "!!
   * ?x? <base> [Type: <type>]".
   */
  @Override
  public String toString()
  {
    final StringBuilder buf = new StringBuilder();
    if (isMandatory())
    {
      buf.append("!! ");
    }
    if (getCondition() != null)
    {
      buf.append('?').append(getCondition()).append("? ");
    }
    buf.append(super.toString());
    buf.append(" [Type: ").append(getType().toString()).append("]");
    return buf.toString();
  }
}
