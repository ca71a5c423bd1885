package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.or.query.Constraint;

import java.util.Hashtable;
import java.util.Map;

/**
 * Enumeration of the operators of a filter constraint, each identified by a <i>Constraint.Type</i>
 * and a symbol.
 *
 * Supported operators are<br><br>
 *
 * <PRE>
 *  +----------------+-------------------------------------------+
 *  | NO_OPERATOR    |  no operation                             |
 *  +----------------+-------------------------------------------+
 *  | EQUALS         |  equals string representation             |
 *  +----------------+-------------------------------------------+
 *  | LIKE           |  patterns over string representation      |
 *  +----------------+-------------------------------------------+
 *  | NOT_NULL       |  represents not null operation            |
 *  +----------------+-------------------------------------------+
 *  | IS_NULL        |  represents null operator                 |
 *  +----------------+-------------------------------------------+
 *  | NOT_EQUALS     |  string representation has not to be equl |
 *  +----------------+-------------------------------------------+
 *  | GREATER        |  string representation bigger             |
 *  +----------------+-------------------------------------------+
 *  | GREATER_EQUAL  |  string represention bigger or equal      |
 *  +----------------+-------------------------------------------+
 *  | SMALLER        |  string representation smaller            |
 *  +----------------+-------------------------------------------+
 *  | SMALLER_EQUAL  |  string representation smaller or equal   |
 *  +----------------+-------------------------------------------+
 *
 * </PRE>
 *
 */
public final class Operator
{
  //------------------------------------------------------
  //  Member Variables
  //------------------------------------------------------
  private static final Map<Constraint.Type, Operator> ID_TO_OPERATOR = new Hashtable<Constraint.Type, Operator>();
  /**
   * Each constructor call registers its instance, so every id and symbol must be unique or a later
   * operator replaces the earlier entry.
   */
  private static final Map<String,   Operator> SYMBOL_TO_OPERATOR = new Hashtable<String,   Operator>();
  //-------------------------------------------------------
  //  Instances
  //-------------------------------------------------------
  /**
   * Operator for 'Constraint.Type.UNKNOWN'
   */
  public static final Operator NO_OPERATOR = new Operator(Constraint.Type.UNKNOWN, "");
  /**
   * Operator for 'Constraint.Type.EQUAL'
   */
  public static final Operator EQUALS = new Operator(Constraint.Type.EQUAL, "=");
  /**
   * Operator for 'Constraint.Type.PATTERN'
   */
  public static final Operator LIKE = new Operator(Constraint.Type.PATTERN, "like");
  /**
   * Operator for 'Constraint.Type.NOT_NULL'
   */
  public static final Operator NOT_NULL = new Operator(Constraint.Type.NOT_NULL, "!null");
  /**
   * Operator for 'Constraint.Type.IS_NULL'
   */
  public static final Operator IS_NULL = new Operator(Constraint.Type.IS_NULL, "null");
  /**
   * Operator for 'Constraint.Type.NOT_EQUAL'
   */
  public static final Operator NOT_EQUALS = new Operator(Constraint.Type.NOT_EQUAL, "!=");
  /**
   * Operator for 'Constraint.Type.BIGGER'
   */
  public static final Operator GREATER = new Operator(Constraint.Type.BIGGER, ">");
  /**
   * Operator for 'Constraint.Type.BIGGER_OR_EQUAL'
   */
  public static final Operator GREATER_EQUAL = new Operator(Constraint.Type.BIGGER_OR_EQUAL, ">=");
  /**
   * Operator for 'Constraint.Type.SMALLER'
   */
  public static final Operator SMALLER = new Operator(Constraint.Type.SMALLER, "<");
  /**
   * Operator for 'Constraint.Type.SMALLER_OR_EQUAL'
   */
  public static final Operator SMALLER_EQUAL = new Operator(Constraint.Type.SMALLER_OR_EQUAL, "<=");
  //------------------------------------------------------
  //  Constructors
  //------------------------------------------------------
  /**
   * Creates an <i>Operator</i> and registers it by id and symbol
   */
  private Operator(Constraint.Type id, String symbol)
  {
    this.id = id;
    this.symbol = symbol;

    // Registration happens in the constructor, so lookups work once the class is initialized; the
    // maps are declared above the instances so they exist by then.
    ID_TO_OPERATOR.put(id, this);
    SYMBOL_TO_OPERATOR.put(symbol, this);
  }
  //------------------------------------------------------
  //  Access
  //------------------------------------------------------
  /**
   * Returns the underlying <i>id</i>'
   */
  public Constraint.Type getId()
  {
    return this.id;
  }
  /**
   * Returns the representing <i>symbol</i>
   */
  public String getSymbol()
  {
    return this.symbol;
  }
  /**
   * Returns the <i>Symbol</i> representation.
   */
  public String toString()
  {
    return this.getSymbol();
  }
  //------------------------------------------------------
  //  Methods
  //------------------------------------------------------
  /**
   * @param id
   *        the constraint type of an operator.
   *
   * @return operator for a given id
   */
  public static Operator getById(Constraint.Type id)
  {
    // An id with no registered operator gives null.
    return ID_TO_OPERATOR.get(id);
  }
  //------------------------------------------------------
  //  Methods
  //------------------------------------------------------
  /**
   * Static method to get operator type from string
   * identifier.
   *
   * @param symbol
   *        a String representing an operator symbol.
   *
   * @return operator for a given symbol
   */
  public static Operator getBySymbol(String symbol)
  {
    // Symbol lookup is exact and case-sensitive; an unknown symbol gives null.
    return SYMBOL_TO_OPERATOR.get(symbol);
  }
  //------------------------------------------------------
  //  Member Variables
  //------------------------------------------------------
  private final Constraint.Type	 id;
  private final String	         symbol;
}
