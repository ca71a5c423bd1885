/*
 * Runs the rules that apply to one validation scope against a shared FactBase, in response to
 * gadget events, lock and save requests, or full resets. Rules are indexed by the gadget they
 * read, so an event for one gadget fires only the rules for that gadget plus those that read
 * nothing. Events go into a queue and are run one at a time through the Scheduler, while reset,
 * onLock, onSave and processQueue run rules directly on the caller's thread. The queue and the
 * _processing and _shuttingDown flags are read and written under the Monitor; _processing marks
 * that a rule process is running, and the monitor's signal wakes callers that await it.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Scheduler;
import de.galbevo.common.function.Generator;
import de.galbevo.common.lock.Monitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

@GwtCompatible
public class RuleEngine
{
  /**
   * Milliseconds allowed for draining or waiting on the queue, and the poll interval used while
   * waiting.
   */
  private static final int EMPTY_QUEUE_TIMEOUT = 3000;
  private static final int EMPTY_QUEUE_CHECK_INTERVAL = 100;

  private final LinkedList<RuleProcess> _eventQueue;
  private final Scheduler _scheduler;
  private final HashMap<String, LinkedList<Rule>> _ruleBase;
  private final FailureHandler _failureHandler;
  private final Monitor _monitor;

  /**
   * Volatile because getFactBase reads it without holding the monitor.
   */
  private volatile FactBase _factBase;
  private boolean _shuttingDown;
  private boolean _processing;
  /**
   * Instance copy of the default timeout so tests or callers can shorten or extend it.
   */
  private long _emptyQueueTimeout = EMPTY_QUEUE_TIMEOUT;

  public RuleEngine(final Rule.Scope scope, final Collection<Rule> ruleset, final FailureHandler failureHandler,
    final Scheduler scheduler, final Monitor monitor)
  {
    _failureHandler = failureHandler;
    _monitor = monitor;
    _eventQueue = new LinkedList<RuleProcess>();
    _ruleBase = index(scope, ruleset);
    _scheduler = scheduler;
  }

  /**
   * Convenience method to set the fact base in a shut down state.
   * 
   * @see #shutDown()
   */
  public void setFactBase(final FactBase factBase)
  {
    shutDown();
    _factBase = factBase;
  }

  public FactBase getFactBase() throws IllegalStateException
  {
    final FactBase factBase = _factBase;
    if (factBase == null)
    {
      throw new IllegalStateException("Must provide a fact base to apply rules!");
    }
    return factBase;
  }

  public void setEmptyQueueTimeout(long milliseconds)
  {
    _emptyQueueTimeout = milliseconds;
  }

  /**
   * Maps source gadget to rules; a null key collects rules with no sources. Only rules whose scope
   * the engine scope implies are kept, and a rule with several sources is added to each of their
   * lists.
   */
  private HashMap<String, LinkedList<Rule>> index(final Rule.Scope scope, final Collection<Rule> ruleset)
  {
    final HashMap<String, LinkedList<Rule>> ruleBase = new HashMap<String, LinkedList<Rule>>();
    for (Rule rule : ruleset)
    {
      if (scope.implies(rule.getScope()))
      {
        final Set<String> sources = rule.getSources();
        if (sources.isEmpty())
        {
          appendRule(null, rule, ruleBase);
        }
        else
        {
          for (String source : sources)
          {
            appendRule(source, rule, ruleBase);
          }
        }
      }
    }
    // The integrity rule has SAVE scope, so it is added only for engines built with EVENT or SAVE
    // scope, and then under the null key so it runs on every event.
    final Rule integrityRule = createIntegrityRule();
    if (scope.implies(integrityRule.getScope()))
    {
      appendRule(null, integrityRule, ruleBase);
    }
    return ruleBase;
  }

  private Rule createIntegrityRule()
  {
    final Rule rule = new Rule();
    rule.setScope(Rule.Scope.SAVE);
    rule.setFactProcessors(Collections.singletonList(new Integrity()));
    return rule;
  }

  private void appendRule(final String source, final Rule rule, final HashMap<String, LinkedList<Rule>> ruleBase)
  {
    LinkedList<Rule> rules = ruleBase.get(source);
    if (rules == null)
    {
      rules = new LinkedList<Rule>();
      ruleBase.put(source, rules);
    }
    rules.add(rule);
  }

  public boolean isIdle()
  {
    _monitor.lock();
    try
    {
      return !_processing && _eventQueue.isEmpty();
    }
    finally
    {
      _monitor.unlock();
    }
  }

  /**
   * Runs all rules synchronously on the caller's thread. Before that it drops pending events and
   * waits for any active process, with _shuttingDown blocking new queue entries during the wait.
   * Afterwards it clears _processing and schedules events that were queued while the rules ran.
   */
  public void reset(final DoneCallback callback)
  {
    _monitor.lock();
    try
    {
      _eventQueue.clear();
      _shuttingDown = true;
      while (_processing)
      {
        _monitor.await();
      }
      _processing = true;
      _shuttingDown = false;
    }
    finally
    {
      _monitor.unlock();
    }
    doProcess(new RuleProcess(null, callback));
    _monitor.lock();
    try
    {
      _processing = false;
      scheduleEvent();
    }
    finally
    {
      _monitor.signal();
      _monitor.unlock();
    }
  }

  /**
   * Replaces whatever is pending with one full run, so several queued events collapse into one
   * reset; nothing is queued while shutting down.
   */
  public void resetLater(final DoneCallback callback)
  {
    _monitor.lock();
    try
    {
      if (!_shuttingDown)
      {
        _eventQueue.clear();
        _eventQueue.add(new RuleProcess(null, callback));
        scheduleEvent();
      }
    }
    finally
    {
      _monitor.unlock();
    }
  }

  public void onEvent(final String source, final DoneCallback callback)
  {
    _monitor.lock();
    try
    {
      if (!_shuttingDown)
      {
        _eventQueue.add(new RuleProcess(source, callback));
        scheduleEvent();
      }
    }
    finally
    {
      _monitor.unlock();
    }
  }

  /**
   * Runs only ON_LOCK rules, synchronously and while holding the monitor, bypassing the event
   * queue.
   */
  public void onLock(final DoneCallback callback)
  {
    _monitor.lock();
    try
    {
      if (!_shuttingDown)
      {
        RuleProcess process = new RuleProcess(null, callback);
        process.setTimeOfExecution(Rule.TimeOfExecution.ON_LOCK);
        doProcess(process);
      }
    }
    finally
    {
      _monitor.unlock();
    }
  }

  public void onSave(final DoneCallback callback)
  {
    _monitor.lock();
    try
    {
      if (!_shuttingDown)
      {
        RuleProcess process = new RuleProcess(null, callback);
        process.setTimeOfExecution(Rule.TimeOfExecution.ON_SAVE);
        doProcess(process);
      }
    }
    finally
    {
      _monitor.unlock();
    }
  }

  /**
   * Takes at most one event per call. _processing is set before scheduling so a second call cannot
   * start another one. The scheduled command clears the flag and calls this method again, which
   * drains the queue one event at a time, and it signals waiters in reset, shutDown and
   * processQueue.
   */
  private void scheduleEvent()
  {
    _monitor.lock();
    try
    {
      if (!_processing && !_eventQueue.isEmpty())
      {
        _processing = true;
        final RuleProcess event = _eventQueue.poll();
        _scheduler.schedule(0, new Scheduler.Command()
        {
          @Override
          public void execute()
          {
            doProcess(event);
            _monitor.lock();
            try
            {
              _processing = false;
              scheduleEvent();
            }
            finally
            {
              _monitor.signal();
              _monitor.unlock();
            }
          }
        });
      }
    }
    finally
    {
      _monitor.unlock();
    }
  }

  private void doProcess(final RuleProcess process)
  {
    final LinkedList<Rule> rules = new LinkedList<Rule>();

    // A null source means a full run: the lists for all sources are concatenated, so a rule filed
    // under two sources appears twice in the result.
    if (process.source == null)
    {
      for (LinkedList<Rule> sourcedRules : _ruleBase.values())
      {
        rules.addAll(sourcedRules);
      }
    }
    else
    {
      LinkedList<Rule> genericRules = _ruleBase.get(null);
      if (genericRules != null)
      {
        rules.addAll(genericRules);
      }
      LinkedList<Rule> sourceRules = _ruleBase.get(process.source);
      if (sourceRules != null)
      {
        rules.addAll(sourceRules);
      }
    }

    // With no rules, the callback completes immediately and the fact base is never read.
    if (rules.isEmpty())
    {
      process.onDone();
    }
    else
    {
      try
      {
        for (final Rule rule : rules)
        {
          if (process.timeOfExecution.implies(rule.getTimeOfExecution()))
          {
            // getFactBase throws IllegalStateException when no fact base is set; that exception is
            // caught below and passed to the callback's onFailure.
            rule.fire(getFactBase(), _failureHandler);
          }
        }
        process.onDone();
      }
      catch (RuntimeException e)
      {
        process.onFailure(e);
      }
    }
  }

  /**
   * Drops pending rule processes and waits for an active one to finish.
   */
  public void shutDown()
  {
    _monitor.lock();
    try
    {
      _shuttingDown = true;
      _eventQueue.clear();
      if (_processing)
      {
        _monitor.await();
      }
      _shuttingDown = false;
    }
    finally
    {
      _monitor.unlock();
    }
  }

  /**
   * The deadline is fixed at the call. The engine must be idle and the fact base must report no
   * pending service before onDone is called. Otherwise the same command re-polls every 100 ms
   * until it succeeds or the deadline passes, and then onFailure is called.
   */
  public void waitForEmptyQueue(final DoneCallback callback)
  {
    final long until = System.currentTimeMillis() + _emptyQueueTimeout;
    if (isIdle() && !getFactBase().hasPendingService())
    {
      callback.onDone();
    }
    else
    {
      _scheduler.schedule(EMPTY_QUEUE_CHECK_INTERVAL, new Scheduler.Command()
      {
        @Override
        public void execute()
        {
          if (isIdle() && !getFactBase().hasPendingService())
          {
            callback.onDone();
          }
          else if (until < System.currentTimeMillis())
          {
            callback.onFailure(new IllegalStateException("Rules do not terminate."));
          }
          else
          {
            _scheduler.schedule(EMPTY_QUEUE_CHECK_INTERVAL, this);
          }
        }
      });
    }
  }

  /**
   * Blocking variant that checks only engine idleness. It returns false when the timeout elapses
   * or when the sleep generator returns false, which lets the caller cancel the wait.
   */
  public boolean waitForEmptyQueue(final Generator<Boolean> sleep)
  {
    final long start = System.currentTimeMillis();
    while (!isIdle())
    {
      if (start + _emptyQueueTimeout < System.currentTimeMillis())
      {
        return false;
      }
      if (!sleep.invoke())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Drains the queue on the caller's thread while holding the monitor, after waiting for any
   * scheduled process. Returning false on timeout leaves the remaining events queued. The finally
   * block hands those events back to the scheduler and wakes waiters.
   */
  public boolean processQueue()
  {
    _monitor.lock();
    try
    {
      while (_processing)
      {
        _monitor.await();
      }
      final long start = System.currentTimeMillis();
      _processing = true;
      while (!_eventQueue.isEmpty())
      {
        if (start + _emptyQueueTimeout < System.currentTimeMillis())
        {
          return false;
        }
        final RuleProcess event = _eventQueue.poll();
        doProcess(event);
      }
      return true;
    }
    finally
    {
      _processing = false;
      scheduleEvent();
      _monitor.signal();
      _monitor.unlock();
    }
  }

  /**
   * One queued unit of work. A null source means a full run over all rules.
   */
  private static class RuleProcess
  {
    private final String source;
    private final DoneCallback _callback;
    private Rule.TimeOfExecution timeOfExecution;

    @SuppressWarnings("UnusedDeclaration")
    private final CallerStack _callerStack;

    RuleProcess(final String source, final DoneCallback callback)
    {
      this.source = source;
      this._callback = callback;
      // Records the call stack of the code that created the process.
      this._callerStack = new CallerStack();
      this.timeOfExecution = Rule.TimeOfExecution.ON_EVENT;
    }

    /**
     * Exceptions thrown by the callback are logged and not rethrown, so they cannot abort the
     * engine's scheduling loop.
     */
    public void onDone()
    {
      if (_callback != null)
      {
        try
        {
          _callback.onDone();
        }
        catch (RuntimeException e)
        {
          Logging.logError("Failed returning from rule process on done!", e, RuleProcess.class);
        }
      }
    }

    public void onFailure(final Throwable cause)
    {
      if (_callback != null)
      {
        try
        {
          _callback.onFailure(cause);
        }
        catch (RuntimeException e)
        {
          Logging.logError("Failed to return from rule process on failure having cause: " + cause.getMessage() + '!', e, RuleProcess.class);
        }
      }
    }

    public void setTimeOfExecution(Rule.TimeOfExecution value)
    {
      timeOfExecution = value;
    }
  }

}
