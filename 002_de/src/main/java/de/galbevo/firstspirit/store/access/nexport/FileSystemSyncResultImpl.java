package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.feature.FeatureError;
import de.galbevo.firstspirit.store.access.feature.FeatureInstallResultImpl;
import de.galbevo.firstspirit.store.access.nexport.operations.ImportOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * List of Problems, errors and global errors found during synchronizing the filesystem
 */
public class FileSystemSyncResultImpl extends FeatureInstallResultImpl
{

  /*
   * List of problems collected from import process
   */
  private final List<ImportOperation.Problem> _problems = new ArrayList<ImportOperation.Problem>();
  /**
   * The TreeSet keeps errors sorted and drops duplicates, so FeatureError must be comparable;
   * adding the same error twice keeps one entry.
   */
  private final Set<FeatureError> _errors = new TreeSet<FeatureError>();
  private final Set<FeatureError> _globalErrors = new TreeSet<FeatureError>();

  /**
   * Package-private, so only classes in this package can create results.
   */
  FileSystemSyncResultImpl()
  {
    // Do nothing, restrict access to within this package
  }

  /**
   * Get the list of sync problems for this result
   *
   * @return list of sync problems for this result
   */
  public List<ImportOperation.Problem> getProblems()
  {
    // Read-only view: callers see later additions but cannot modify the list.
    return Collections.unmodifiableList( _problems );
  }

  /**
   * Add a problem caused by a store element
   *
   * @param storeType of the store element
   * @param nodeId    id of the store element
   * @param message   to be output to the user
   */
  public void addProblem( final Store.Type storeType, final long nodeId, final String message )
  {
    _problems.add( new ProblemImpl( storeType, nodeId, message ) );
  }

  /**
   * Add specific import errors for this result
   *
   * @param errors - import errors to add
   */
  void addErrors( Collection<FeatureError> errors )
  {
    _errors.addAll( errors );
  }

  /**
   * Returns the list of all import errors
   *
   * @return the list of import errors
   */
  public List<FeatureError> getErrors()
  {
    // Returns a copy in the set's sorted order; changing it does not affect this result.
    return new ArrayList<FeatureError>( _errors );
  }

  /**
   * Returns a list of current global errors
   * <p>
   * Returns an empty list if there are no global errors in current result
   *
   * @return list of current global errors
   */
  public List<FeatureError> getGlobalErrors()
  {
    return new ArrayList<FeatureError>( _globalErrors );
  }

  /**
   * Add global errors for this result
   */
  void addGlobalErrors( final Collection<FeatureError> errors )
  {
    _globalErrors.addAll( errors );
  }

  /**
   * Immutable value holder for one problem; toString appends store type, node id and message in
   * braces.
   */
  private static class ProblemImpl implements ImportOperation.Problem
  {
    private final Store.Type _storeType;
    private final long _nodeId;
    private final String _message;

    ProblemImpl( final Store.Type storeType, final long nodeId, final String message )
    {
      _storeType = storeType;
      _nodeId = nodeId;
      _message = message;
    }

    @Override
    public Store.Type getStoreType()
    {
      return _storeType;
    }

    @Override
    public long getNodeId()
    {
      return _nodeId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage()
    {
      return _message;
    }

    @Override
    public String toString()
    {
      return super.toString() + '{' + _storeType + ';' + _nodeId + ';' + _message + '}';
    }
  }
}
