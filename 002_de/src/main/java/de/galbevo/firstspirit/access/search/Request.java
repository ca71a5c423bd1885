package de.galbevo.firstspirit.access.search;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.Store;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The Request class is used to build search queries and to interact with the
 * search service.
 *
 */
public class Request
    implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * The scope of this search request.
   *
   * This setting controls which data is searched for the search patterns of this request.
   */
  public enum Mode {

    /**
     * This mode searches in everything.
     */
    ALL,

    /**
     * This mode searches only in the data.
     */
    DATA,

    /**
     * This mode searches only in meta information.
     */
    META,

    /**
     * This mode searches only in templates.
     */
    TEMPLATES,

    /**
     * This mode searches only in UIDs of the elements.
     */
    UID

  }

  /**
   * The strategy of how this search request's search patterns are linked.
   *
   * The default is a logical OR.
   */
  public enum Junction {

    /**
     * The clauses are merged with a logical OR.
     *
     * At least one clause shall match the searched field.
     */
    OR,

    /**
     * The clauses are merged with a logical AND.
     *
     * All clauses shall match the searched field.
     */
    AND

  }

  private final Map<Long, Integer> _userPermissions;
  private Mode _mode;
  private Junction _junction;
  private boolean _caseSensitive;
  private Set<Store.Type> _stores;
  private Set<PatternClause> _clauses;
  private Set<TemplateConstraint> _constraints;
  private Set<Long> _templateRestrictions;
  private Set<Long> _elementRestrictions;
  /**
   * The map is transient, so it is null after deserialization and is rebuilt lazily by
   * getPatternMap.
   */
  private transient Map<PatternClause, Pattern> _clausePatterns;

  /**
   * Creates a new instance of this class with default values.
   */
  public Request()
  {
    // By default the request searches data only, joins clauses with OR, ignores case and covers
    // every store type.
    this._mode = Mode.DATA;
    this._junction = Junction.OR;
    this._caseSensitive = false;
    this._stores = EnumSet.allOf( Store.Type.class );
    this._clauses = new HashSet<>();
    this._constraints = new HashSet<>();
    this._templateRestrictions = new HashSet<>();
    this._elementRestrictions = new HashSet<>();
    this._userPermissions = new HashMap<>();
  }

  /**
   * Sets a permission to access search results.
   * A permission of zero or less removes the user's entry.
   *
   *
   * @param user authorized user
   * @param permission permission level to query
   */
  public void setPermission( User user, int permission )
  {
    // A permission of 0 or below removes the user's entry rather than storing it. The user id is
    // the map key.
    if ( permission > 0 ) {
      _userPermissions.put( user.getId(), permission );
    }
    else {
      _userPermissions.remove( user.getId() );
    }
  }

  /**
   * Return the permission map with user-permission assignment.
   *
   *
   * @return return map with user-permission assignments
   */
  public Map<Long, Integer> getPermissions()
  {
    // This returns the live map, so changes by the caller alter the permissions of this request.
    return _userPermissions;
  }

  /**
   * Returns the {@link Junction} of this search request.
   * <p>
   * The {@link Junction} specifies how multiple {@link PatternClause}s are merged. It can be an AND or an
   * OR conjunction.
   *
   *
   * @return the search request's {@link Junction}.
   */
  public Junction getJunction()
  {
    return this._junction;
  }

  /**
   * Sets the {@link Junction} for this search request.
   *
   *
   * @param junction the {@link Junction} specified for the search request.
   */
  public void setJunction( Junction junction )
  {
    this._junction = junction;
  }

  /**
   * Retrieves the {@link Mode} of this search request.
   *
   *
   * @return the current {@link Mode} of this search request.
   */
  public Mode getMode()
  {
    return this._mode;
  }

  /**
   * Sets the {@link Mode} of this search request.
   *
   *
   * @param mode the new {@link Mode} for this search request.
   */
  public void setMode( Mode mode )
  {
    this._mode = mode;
  }

  /**
   * Returns whether this search request is case sensitive.
   *
   *
   * @return {@code true}, if the search is case sensitive, otherwise {@code false}.
   */
  public boolean isCaseSensitive()
  {
    return this._caseSensitive;
  }

  /**
   * Sets case sensitivity for this search request.
   *
   *
   * @param value {@code true}, if the query should be case sensitive, otherwise {@code false}.
   */
  public void setCaseSensitive( boolean value )
  {
    this._caseSensitive = value;
  }

  /**
   * Returns an unmodifiable set of applied stores for this search request.
   *
   * @return set of applied stores.
   */
  public Set<Store.Type> getStores()
  {
    return Collections.unmodifiableSet(this._stores);
  }

  /**
   * Sets the stores for this search request.
   *
   *
   * @param stores the stores to be queried.
   */
  public void setStores( Collection<Store.Type> stores )
  {
    // The stores are copied into a new EnumSet, so later changes to the argument have no effect.
    // An empty collection leaves no store selected.
    this._stores = EnumSet.noneOf( Store.Type.class );
    this._stores.addAll( stores );
  }

  /**
   * Returns an unmodifiable set of all pattern clauses in this search request.
   *
   * @return a set of all pattern clauses in this search request.
   */
  public Set<PatternClause> getClauses()
  {
    return Collections.unmodifiableSet(this._clauses);
  }

  /**
   * Adds the given clause to this search request's clauses.
   *
   *
   * @param clause a Pattern Clause to add
   */
  public void addClause( PatternClause clause )
  {
    // Clauses are deduplicated by PatternClause.equals. A clause with the same variable and a
    // case-insensitively equal pattern is not added, whatever its modifier.
    this._clauses.add(clause);
  }

  /**
   * Returns the constraints of this {@link Request}.
   *
   * @return an unmodifiable set of all applicable constraints.
   */
  public Set<TemplateConstraint> getConstraints()
  {
    return Collections.unmodifiableSet(this._constraints);
  }

  /**
   * Adds a new constraint to this search request.
   *
   * @param constraint the constraint to add.
   */
  public void addConstraint( TemplateConstraint constraint )
  {
    this._constraints.add( constraint );
  }

  /**
   * Returns all element restrictions applied in this search request.
   *
   * @return returns the set of element restrictions.
   */
  public Set<Long> getElementRestrictions() {
    // Unlike getClauses, this returns the live set, so callers can add or remove restrictions
    // directly.
    return _elementRestrictions;
  }

  /**
   * Restricts this search request to the element with the given id.
   *
   * @param elementOrElementDefinitionId the id of the given element
   */
  public void addElementRestriction( Long elementOrElementDefinitionId ) {
    this._elementRestrictions.add(elementOrElementDefinitionId);
  }

  /**
   * Returns all template restrictions applied in this search request.
   *
   * @return returns the set of template restrictions.
   */
  public Set<Long> getTemplateRestrictions() {
    // This returns the live set, like getElementRestrictions.
    return _templateRestrictions;
  }

  /**
   * Restricts this search request to the template with the given id.
   *
   * @param templateId the id of the given template
   */
  public void addTemplateRestriction( Long templateId ) {
    this._templateRestrictions.add(templateId);
  }

  /**
   * Transforms the given {@link PatternClause} into a regular expression that matches the given {@link de.galbevo.firstspirit.access.search.PatternClause.Modifier}.
   */
  public Pattern toPattern(PatternClause pattern)
  {
      return getPatternMap().get(pattern);
  }

  /**
   * Returns the map of patterns for searching. Patterns are compiled lazily on first lookup
   * of a clause and cached for repeated searches.
   *
   *
   * @return a map with pre-compiled patterns.
   */
  private Map<PatternClause, Pattern> getPatternMap()
  {
    if ( this._clausePatterns != null )
    {
      return this._clausePatterns;
    }

    // This anonymous HashMap compiles on a cache miss inside get, so callers never see a missing
    // pattern for a clause.
    this._clausePatterns = new HashMap<PatternClause,Pattern>()
    {
      @Override
      public Pattern get( Object key )
      {
        // Keys that are not PatternClause instances return null and are never cached.
        if ( key instanceof PatternClause )
          return get( (PatternClause) key );
        return null;
      }


      public Pattern get( PatternClause key )
      {
        Pattern pattern = super.get( key );
        if ( pattern != null )
          return pattern;

        // build the matching pattern
        String match = key.getPattern();
        // UNICODE_CASE extends case folding beyond ASCII, for example so that "Ä" matches "ä".
        int flags = ( isCaseSensitive() ) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        switch ( key.getModifier() ) {
          case PHRASE:
            // Pattern.quote makes every character literal, including inner '?' or '*' left by
            // parseExpression. Group 1 always captures the term.
            match = "(" + Pattern.quote( match ) + ")";
            break;
          case EXACT:
            // The term must be a whole word on both sides. For example, "cat" matches in "a cat."
            // but not in "cats".
            match = "\\b(" + Pattern.quote( match ) + ")\\b";
            break;
          case INFIX:
            match = "\\b.*?(" + Pattern.quote( match ) + ").*?\\b";
            break;
          case POSTFIX:
            // Any leading word characters are allowed, but the term must end the word. For
            // example, "cat" matches "bobcat".
            match = "\\b.*?(" + Pattern.quote( match ) + ")\\b";
            break;
          case PREFIX:
            // The term must start a word, and the match extends lazily to the next boundary. For
            // example, "cat" matches all of "cats".
            match = "\\b(" + Pattern.quote( match ) + ").*?\\b";
            break;
          default:
            // REGEXP patterns are used unquoted. Invalid syntax throws a PatternSyntaxException at
            // compile time.
            match = "(" + match + ")";
        } // end of switch

        // compile result pattern
        pattern = Pattern.compile( match, flags );
        put( key, pattern );
        return pattern;
      }

    };
    return this._clausePatterns;
  }


  /**
   * {@inheritDoc}
   */
  @HideJavaDoc
  @Override
  public String toString()
  {
    // Calling getPatternMap creates the cache if absent, but only patterns already looked up
    // appear in the output.
    return getClass().getSimpleName() + "[clauses=" + getClauses() + ",pattern=" + this.getPatternMap() + ",constraints=" + this.getConstraints() + "]";
  }

}
