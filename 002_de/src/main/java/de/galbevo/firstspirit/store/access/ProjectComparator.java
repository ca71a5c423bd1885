package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatistic;

import java.util.Date;
import java.util.Locale;

/**
 * Comparator to sort a list of
 * <code>de.galbevo.firstspirit.access.project.Project</code>.
 *
 * @see java.util.Comparator
 */
public class ProjectComparator extends AbstractComparator<Project>
{
  private static final long serialVersionUID = 0L;

  private Order _order;

  /**
   * Possible order criteria for sorting.
   */
  public enum Order
  {
    NAME,
    ACTIVE,
    USERS,
    ID,
    LASTMODIFIED,
    LASTACCESSED,
    MAXSESSIONS,
    USEDMEMORY,
    MAXMEMORY,;

    /**
     * Returns the name of the order as defined.
     * @return the name of the order as defined.
     */
    public String getName()
    {
      // Locale.ENGLISH keeps the case mapping independent of the default locale.
      return super.toString().toLowerCase( Locale.ENGLISH );
    }

    /**
     * Returns the order for the given name.
     * @param name the name of the order.
     * @return the order matching the given name.
     */
    public static Order forName( String name )
    {
      // Case-insensitive. An unknown name throws IllegalArgumentException from valueOf, and null
      // throws NullPointerException.
      return valueOf( name.toUpperCase( Locale.ENGLISH ) );
    }
  }

  public ProjectComparator( Order order )
  {
    _order = order;
  }

  @Override
  protected int doCompare( Project a, Project b )
  {
    switch ( _order )
    {
      // Only these orders read statistics. Projects that are not ProjectImpl, or have no date,
      // count as 0 and sort first.
      case LASTMODIFIED:
      case LASTACCESSED:
      case MAXSESSIONS:
      case USEDMEMORY:
        return getSortResult( getStatsValue( a ), getStatsValue( b ) );

      // Active projects sort before inactive ones.
      case ACTIVE:
        if ( a.isActive() )
        {
          return b.isActive() ? 0 /* true, true */ : -1 /* false, true */;
        }
        else
        {
          return b.isActive() ? 1 /* true, false */ : 0 /* false, false */;
        }

      case USERS:
        return getSortResult( a.getUsers().size(), b.getUsers().size() );

      case ID:
        return getSortResult( a.getId(), b.getId() );

      // MAXMEMORY is ordered by the HDD quota.
      case MAXMEMORY:
        return getSortResult( a.getQuotaHDD(), b.getQuotaHDD() );

      // NAME and any other unlisted order compare names case-insensitively.
      default:
        return a.getName().compareToIgnoreCase( b.getName() );
    }
  }

  private long getStatsValue( final Project p )
  {
    final ProjectStatistic statistic = getStats( p );
    if ( statistic == null )
    {
      //no statistic available for projects other than ProjectImpl
      return 0l;
    }

    switch ( _order )
    {
      case LASTMODIFIED:
        return date2long( statistic.getLastModified() );
      case LASTACCESSED:
        return date2long( statistic.getLastAccessed() );
      case MAXSESSIONS:
        return statistic.getMaxSessions();
      case USEDMEMORY:
        return statistic.getHDDBytes();
      default:
        // Unreachable from doCompare, which calls this only for the four statistics orders.
        throw new IllegalStateException( String.valueOf( _order ) );
    }
  }

  private long date2long( final Date date )
  {
    if ( date == null )
    {
      return 0;
    }
    else
    {
      return date.getTime();
    }
  }

  private ProjectStatistic getStats( final Project p )
  {
    if ( p instanceof ProjectImpl )
    {
      return ( (ProjectImpl) p ).getStatistic();
    }
    else
    {
      return null;
    }
  }

  /**
   * Compares instead of subtracting, so large or opposite-signed values cannot overflow the
   * result.
   */
  private int getSortResult( int a, int b )
  {
    if ( a == b )
    {
      return 0;
    }

    return ( a > b ) ? 1 : -1;
  }

  private int getSortResult( long a, long b )
  {
    if ( a == b )
    {
      return 0;
    }

    return ( a > b ) ? 1 : -1;
  }
}
