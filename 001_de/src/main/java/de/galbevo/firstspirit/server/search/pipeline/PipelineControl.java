package de.galbevo.firstspirit.server.search.pipeline;

import de.galbevo.common.base.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Pipeline of search stages.
 */
public class PipelineControl<T> implements PipelineStage<T> {

  /**
   * Runs stages as a chain. Each stage is started with the buffered output of the previous one,
   * and only the last stage's buffer is returned to the caller.
   */
  private static final Class<PipelineControl> LOGGER = PipelineControl.class;

  /**
   * Minimum time in milliseconds given to each stage read, even after the overall deadline is
   * almost used up.
   */
  private static final int MIN_TIME_SLOT = 100;

  private final List<PipelineStage<T>> _stages;
  private final List<Collection<T>>    _buffers;

  private long           _progress;
  private long           _count;
  private T              _last;
  private boolean        _running;

  /**
   * Creates a new pipeline, taking all the elements from the given collection and adding them to a new list structure.
   *
   * @param stages stage collection
   */
  public PipelineControl(final Collection<PipelineStage<T>> stages) {
    this(new LinkedList<PipelineStage<T>>(stages));
  }

  /**
   * Creates a new pipeline control for the specified pipe stages.
   *
   * @param stages pipe stages
   */
  public PipelineControl(final List<PipelineStage<T>> stages) {
    _stages = stages;
    _buffers = new ArrayList<Collection<T>>();
    // One buffer slot per stage, where null means no pending output.
    while (_buffers.size() < _stages.size()) {
      _buffers.add(null);
    }
  }

  // -------------------------------------------------------------------------------------------
  // PipelineStage interface
  // -------------------------------------------------------------------------------------------

  @Override
  public boolean isRunning() {
    // Stays true while the last stage still has buffered output, even after the chain has
    // terminated.
    return _running || _buffers.get(lastStageNo()) != null;
  }

  @Override
  public Collection<T> read(final int maxN, final long maxT) {
    final long endTime = System.currentTimeMillis() + maxT;
    // process every stage until a result(set) is found
    int i = lastStageNo();
    while (System.currentTimeMillis() < endTime) {
      // read at least the min time slot..
      final long timeLeft = Math.max(MIN_TIME_SLOT, endTime - System.currentTimeMillis());
      final PipelineStage<T> stage = _stages.get(i);
      if (stage.isRunning()) {
        // -----------------------------------------------------------------------------------------
        // -- process pipe elements ---------------------------------------------------------------
        // -----------------------------------------------------------------------------------------
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace(this + ": read stage " + i + " (" + stage + ")", LOGGER);
        }
        // maxN goes unchanged to every stage, so intermediate buffers can grow beyond maxN.
        final Collection<T> results = stage.read(maxN, timeLeft);
        if (results != null) {
          // -- fetched elements --
          _progress += results.size();
          _last = !results.isEmpty() ? results.iterator().next() : _last;
          final Collection<T> buffer = _buffers.get(i);
          if (buffer == null) {
            _buffers.set(i, results);
          }
          else {
            buffer.addAll(results);
          }
          // go to next stage..
          i = Math.min(i+1, lastStageNo());
        }
        else {
          // -- stage finished --
          // pass on pending output first, else go back a stage (if possible)
          i = _buffers.get(i) != null && i < lastStageNo() ? i+1 : Math.max(i-1, 0);
        }
      }
      else if (i > 0) {
        // -----------------------------------------------------------------------------------------
        // -- chain pipes (using result sets) -----------------------------------------------------
        // -----------------------------------------------------------------------------------------
        // start next(pipe) with last results, if any
        final Collection<T> previous = _buffers.set(i-1, null);
        if (previous != null && !previous.isEmpty()) {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace(this + ": start stage " + i + " (" + stage + ") with " + previous.size() + " elements", LOGGER);
          }
          _last = previous.iterator().next();
          stage.start(previous);
        }
        // else pass on pending output, or go back a stage
        else {
          i = _buffers.get(i) != null && i < lastStageNo() ? i+1 : i-1;
        }
      }
      else {
        // -----------------------------------------------------------------------------------------
        // -- pipeline terminated -----------------------------------------------------------------
        // -----------------------------------------------------------------------------------------
        // no more data, the first stage is finished
        _running = false;
        break;
      }
    }
    // -- poll results from last stage, if available --------------------------------------------------
    final Collection<T> results = pollResults(maxN);
    if (results == null) {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace(this + ": no more results", LOGGER);
        }
      return null;
    }
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace(this + ": " + results.size() + " results, " + (isRunning() ? "still running" : "finished"), LOGGER);
    }
    _count += results.size();
    return results;
  }


  @Override
  public void start(final Collection<T> data) {
    final PipelineStage<T> stage = _stages.get(0);
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace(this + ": start 0 (" + stage + ") with " + data.size() + " elements", LOGGER);
    }
    _progress += data.size();
    _last = !data.isEmpty() ? data.iterator().next() : null;
    stage.start(data);
    _running = true;
  }

  private int lastStageNo() {
    return _stages.size()-1;
  }

  private Collection<T> pollResults(final int maxN) {
    final Collection<T> last = _buffers.get(lastStageNo());
    if (last == null) {
      // While the pipeline runs, an empty list means no results yet. Null is returned only after
      // it has terminated.
      return _running ? Collections.<T>emptyList() : null;
    }
    // returns a new collection, if the result would have to be split
    else if (last.size() > maxN) {
      final Collection<T> result = new LinkedList<T>();
      final Iterator<T> it = last.iterator();
      while (result.size() < maxN) {
        result.add(it.next());
        it.remove();
      }
      return result;
    }
    else {
      // return the polled collection
      _buffers.set(lastStageNo(), null);
      return last;
    }
  }

  /**
   * Counts every element fed to stage 0 or returned by any stage read, not only final results.
   */
  public long getProgress() {
    return _progress;
  }

  public long getCount() {
    return _count;
  }

  public T getCurrent() {
    return _last;
  }


  // -------------------------------------------------------------------------------------------
  // Object interface
  // -------------------------------------------------------------------------------------------

  @Override
  public String toString() {
    final StringBuilder stages = new StringBuilder();
    for (int i = 0; i < _stages.size(); i++) {
      stages.append(_stages.get(i).isRunning() ? "run" : "-");
      stages.append(':');
      final Collection<T> buffer = _buffers.get(i);
      stages.append(buffer != null ? buffer.size() : 0);
      stages.append(',');
    }
    stages.deleteCharAt(stages.length()-1);
    return "PipelineControl[" + (isRunning() ? 'R' : '-') + '/' + _progress + '/' + stages + ']';
  }

}
