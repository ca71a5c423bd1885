package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.Set;

/**
 * Interface whose implementations are able to semantically validate the data if any
 * issues need to be reported.
 *
 */
public interface DataValidating
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<DataValidating> TYPE = SessionAspectType.create( DataValidating.class );


  /**
   * Appends any outstanding issues related to the validation of the project or service.
   *
   * @param issues the collector for reported issues
   * @param identifiers the identifiers of the data objects to fetch the issues from
   */
  void appendIssues( IssuesCollector issues, Set<String> identifiers );


  /**
   * Interface for reporting of issues.
   */
  public interface IssuesCollector {

    /**
     * Registers errors in the context of a project or service.
     *
     * @param message the textual expression of the error including any indication to trace
     * the error by
     */
    void addError( String message );

  }

}
