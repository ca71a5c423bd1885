package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.TimeToLiveCache;
import de.galbevo.firstspirit.client.access.editor.swing.SpellService;

import jalnevia.view.SpellChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SpellCheckExecutor implements Runnable {

  private static final int SPELLING_DELAY_IN_MILLIS = 700;
  private static final int MAX_WORDS_PER_REQUEST = 100;

  /**
   * Spell checker executor thread.
   */
  private static final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(ConfigurableThreadFactory.create("spellchecker", true));

  /**
   * Currently known spell checker implementations. One implementation per locale and project.
   */
  private static final Map<Key, SpellCheckerImpl> _instances = new HashMap<Key, SpellCheckerImpl>();

  /**
   * Cache for whether a locale is supported in a project.
   */
  private static final Cache<Key, Boolean> _settingsCache =
    TimeToLiveCache.create(TimeUnit.SECONDS.toNanos(30L), CacheType.HARD);

  /**
   * Creates or returns cached executor for given locale and project.
   *
   * @param spellService spellservice service object
   * @param locale       locale to check the document to be checked
   * @param projectId    project id, the document to be checked belongs to
   * @return null, if no spelling service is available for specified locale or project, spellchecker otherwise
   */
  public static synchronized SpellChecker create(final SpellService spellService, final Locale locale, final long projectId) {

    // Without a service no spell checking is offered, and callers get null just as for an
    // unsupported locale.
    if (spellService == null) {
      return null;
    }

    final Key key = new Key(locale, projectId);
    if (!isEnabledFor(spellService, key)) {
      return null;
    }

    // One executor per locale and project; all editors for that pair share the word caches and the
    // pending queue.
    SpellCheckerImpl spellChecker = _instances.get(key);
    if (spellChecker == null) {
      spellChecker = new SpellCheckerImpl(new SpellCheckExecutor(spellService, locale, projectId));
      _instances.put(key, spellChecker);
    }

    return spellChecker;
  }

  private static boolean isEnabledFor(final SpellService spellService, final Key key) {
    // The support answer is cached per locale and project for 30 seconds, so changes to the
    // service settings show up only after that period.
    Boolean result = _settingsCache.get(key);
    if (result == null) {
      result = spellService.isLocaleSupported(key.locale, key.projectId);
      _settingsCache.set(key, result);
    }
    return result;
  }

  /**
   * Spell service.
   */
  private final SpellService _spellService;

  /**
   * Locale that this instance checks
   */
  private final Locale _locale;

  /**
   * The project id, this executor is belonged to.
   */
  private final long _projectId;

  /**
   * The words that are known to be correct.
   */
  private final ConcurrentHashSet<String> _correctWords;

  /**
   * Maps some mispelled words to their corrections.
   */
  private final Map<String, String[]> _word2corrections;

  /**
   * Contains which clients have to be notified from spell check result.
   */
  private final Queue<SpellChecker.SpellInfo> _pendingClients;

  /**
   * Schedules a delayed spell check run, at most one pending at a time.
   */
  private final DelayedRequest _delayed;

  private SpellCheckExecutor(final SpellService spellService, final Locale locale, final long projectId) {
    _spellService = spellService;
    _locale = locale;
    _projectId = projectId;
    _correctWords = new ConcurrentHashSet<String>();
    _word2corrections = new ConcurrentHashMap<String, String[]>();
    _pendingClients = new ConcurrentLinkedQueue<SpellChecker.SpellInfo>();
    _delayed = new DelayedRequest();
  }

  /**
   * Resets all spell check knowledge
   */
  public void clear() {
    // Clears only this executor's caches and queue; the shared instance map and the locale support
    // cache keep their entries.
    _correctWords.clear();
    _word2corrections.clear();
    _pendingClients.clear();
  }

  public void addWord(final Locale locale, final SpellChecker.SpellInfo spellInfo, final String dictionaryName, final long projectId,
                      final long userId) {

    // The status is set before the service call, so the entry is marked while the dictionary is
    // updated; setOK follows only after the word is cached.
    spellInfo.setStatus(1);
    _spellService.addWord(locale, spellInfo.getText(), dictionaryName, projectId, userId);
    _correctWords.add(spellInfo.getText());
    spellInfo.setOK();
  }

  /**
   * Provides the names of all readwriteables dictionary of this implementation.
   *
   * @param projectId project the dictionaries belong to.
   * @param userId user proving this request.
   * @return List of dictionaries the given user can modify.
   */
  public List<String> getReadWriteableDictionaries(final long projectId, final long userId) {
    return _spellService.getReadWriteableDictionaries(projectId, userId);
  }

  public void ignore(final SpellChecker.SpellInfo spellInfo) {
    spellInfo.setStatus(1);
    _correctWords.add(spellInfo.getText());
    spellInfo.setOK();
  }

  public void checkSpelling(final SpellChecker.SpellInfo spellInfo) {
    // Step 1: Pre Checks
    final String text = spellInfo.getText();
    if (mustNotCheckSpelling(text)) {
      spellInfo.setOK();
      return;
    }

    // Step 2: Check cache if word is known to be correct
    if (_correctWords.contains(text)) {
      spellInfo.setOK();
      return;
    }

    // Step 3: Check cache if word has been corrected
    String[] corrections = _word2corrections.get(text);
    if (corrections != null) {
      spellInfo.setCorrections(corrections);
      return;
    }

    // Unknown words are queued and answered asynchronously once the delayed batch run finishes.
    _pendingClients.add(spellInfo);
    _delayed.request();
  }

  private boolean mustNotCheckSpelling(final String text) {
    final int len = text.length();
    // Texts shorter than 2 or longer than 64 characters are never sent to the service and count as
    // correct.
    if (len < 2 || len > 64) {
      return true;
    }

    // A text of digits only, such as "2024", is skipped as a number; one letter, as in "2024a",
    // makes it checked.
    for (int i = 0; i < len; i++) {
      if (!Character.isDigit(text.charAt(i))) {
        return false; // contains a non-digit, so it is not just a number
      }
    }
    // contains only digits
    return true;
  }

  public void removeClient(final SpellChecker.SpellInfo client) {
    _pendingClients.remove(client);
  }

  /**
   * @param client The {@link SpellChecker.SpellInfo} having corrections
   * @return The array with corrections (never null).
   */
  public String[] getCorrections(final SpellChecker.SpellInfo client) {
    // A word without cached corrections is marked correct here and yields an empty array instead
    // of null.
    String[] result = _word2corrections.get(client.getText());
    if (result == null) {
      client.setOK();
      return new String[0];
    }
    return result;
  }

  public void run() {
    boolean mustReschedule = false;
    final Set<String> words = new HashSet<String>();
    final List<SpellChecker.SpellInfo> clients = new ArrayList<SpellChecker.SpellInfo>();
    // Clients marked deleted while waiting are dropped without being sent to the service.
    for (SpellChecker.SpellInfo client = _pendingClients.poll(); client != null; client = _pendingClients.poll()) {
      if (client.isDeleted()) {
        continue;
      }

      clients.add(client);
      // The word limit counts distinct texts, so a batch can hold more clients than words;
      // reaching 100 stops polling and leaves the rest queued for a follow-up run.
      if (words.add(client.getText()) && words.size() == MAX_WORDS_PER_REQUEST) {
        mustReschedule = true;
        break;
      }
    }

    // Only words returned with proposals are recorded as misspelled; every other word in the batch
    // is treated as correct in checkClients.
    final List<Pair<String, List<String>>> corrections = _spellService.checkSpelling(_locale, words, _projectId);
    for (final Pair<String, List<String>> correction : corrections) {
      final String[] proposals = correction.getValue().toArray(new String[correction.getValue().size()]);
      _word2corrections.put(correction.getKey(), proposals);
    }

    checkClients(clients);

    // Clients left in the queue after a full batch are picked up by another delayed run, one
    // request per batch.
    if (mustReschedule) {
      _delayed.reschedule();
    }
  }

  /**
   * Must run after the corrections map has been filled for this batch; a word absent from the map
   * is then cached as correct.
   */
  private void checkClients(final Iterable<SpellChecker.SpellInfo> clients) {
    for (final SpellChecker.SpellInfo client : clients) {
      if (client.isDeleted()) {
        continue;
      }

      // Step 3: Check cache if word has been corrected
      final String text = client.getText();
      final String[] suggestions = _word2corrections.get(text);
      if (suggestions != null) {
        client.setCorrections(suggestions);
      } else {
        _correctWords.add(text);
        client.setOK();
      }
    }
  }

  private class DelayedRequest {

    private final AtomicReference<Future> _scheduledOperation = new AtomicReference<Future>();

    DelayedRequest() {
    }

    public void request() {
      Future scheduledOperation = _scheduledOperation.get();
      // Only schedules when nothing is pending or the last run has finished, so many checkSpelling
      // calls within the 700 ms window collapse into one batch run.
      if (scheduledOperation == null || scheduledOperation.isDone()) {
        final Future nextScheduledOperation = _executor.schedule(SpellCheckExecutor.this, SPELLING_DELAY_IN_MILLIS, TimeUnit.MILLISECONDS);
        // If another thread installed its own future first, this one is cancelled so at most one
        // run stays tracked; a run already started is not interrupted.
        if (!_scheduledOperation.compareAndSet(scheduledOperation, nextScheduledOperation)) {
          nextScheduledOperation.cancel(false);
        }
      }
    }

    /**
     * Schedules a further run even though one is tracked. Called from within a run, whose own
     * operation is not done yet, so request() would schedule nothing.
     */
    void reschedule() {
      _scheduledOperation.set(_executor.schedule(SpellCheckExecutor.this, SPELLING_DELAY_IN_MILLIS, TimeUnit.MILLISECONDS));
    }
  }

  protected static class SpellCheckerImpl extends SpellChecker {

    private final SpellCheckExecutor _sce;

    protected SpellCheckerImpl(final SpellCheckExecutor sce) {
      _sce = sce;
    }

    /*
     * @see SpellChecker#checkSpelling(SpellChecker.SpellInfo)
     */
    @Override
    public void checkSpelling(final SpellInfo spellInfo) {
      _sce.checkSpelling(spellInfo);
    }

    /*
     * @see SpellChecker#ignore(SpellChecker.SpellInfo)
     */
    public void ignore(final SpellInfo spellInfo) {
      _sce.ignore(spellInfo);
    }

    /*
     * @see SpellChecker#addWord(Locale, SpellChecker.SpellInfo, String, long, long)
     */
    public void addWord(final Locale locale, final SpellInfo spellInfo, final String dictionaryName, final long projectId, final long userId) {
      _sce.addWord(locale, spellInfo, dictionaryName, projectId, userId);
    }

    /*
     * @see SpellChecker#getReadWriteableDictionaries(long, long)
     */
    public List<String> getReadWriteableDictionaries(final long projectId, final long userId) {
      return _sce.getReadWriteableDictionaries(projectId, userId);
    }

    /*
     * @see SpellChecker#clear()
     */
    public void clear() {
      _sce.clear();
    }
  }

  private static final class Key {

    public final long projectId;
    public final Locale locale;

    private Key(final Locale locale, final long projectId) {
      this.projectId = projectId;
      this.locale = locale;
    }

    @Override
    public int hashCode() {
      // Hash and equality both use project id and locale, so two keys with the same pair find the
      // same instance.
      return HashCodeBuilder.hash(HashCodeBuilder.hash(13, projectId), locale);
    }

    @Override
    public boolean equals(final Object o) {
      return o == this
          || o instanceof Key && equals((Key) o);
    }

    private boolean equals(final Key k) {
      return projectId == k.projectId && Objects.equal(locale, k.locale);
    }

    @Override
    public String toString() {
      return super.toString() + '{' + projectId + ',' + locale + '}';
    }
  }
}
