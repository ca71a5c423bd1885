package de.galbevo.firstspirit.access.search;

/**
 * {@link AttributeMatch} is a subclass of {@link Match} that additionally
 * names the attribute containing the marked substring.
 */
public class AttributeMatch extends Match
{
  private static final long serialVersionUID = -7687513578415450215L;

  private final String _attribute;

  /**
   * Creates a new {@link AttributeMatch}.
   *
   *
   * @param clause
   *          The {@link PatternClause} that has created this {@link Match}.
   * @param begin
   *          The begin offset of the marking.
   * @param end
   *          The end offset of the marking.
   * @param attribute
   *          The name of the marked attribute, equal to
   *          {@link #getAttribute()}.
   */
  public AttributeMatch(PatternClause clause, int begin, int end, String attribute)
  {
    // Begin and end follow the Match offsets: begin is inclusive, end is exclusive, and both refer
    // to the value of this attribute.
    super(clause, begin, end);
    // The attribute name is stored without a null check.
    _attribute = attribute;
  }

  /**
   * Returns the name of the attribute that contains a marked substring.
   *
   *
   * @return the name of the attribute that contains a marked substring.
   */
  public String getAttribute()
  {
    return _attribute;
  }
}
