package de.galbevo.firstspirit.access.schedule;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JavaBean containing information about running GenerateTasks.
 * <p>
 * This class is <b>only</b> intended to be read/set by jsp-taglibs! Developers
 * should <b>never</b> use this class directly!
 * 
 */
public class GenerateTaskInfoBean implements Serializable {

  /** {@value} */
  private static final long serialVersionUID = 1l;

  /**
   * Width of the sliding window of page start times. The frame duration per page divides the
   * window's elapsed time by this count.
   */
  private static final int FRAME_SIZE = 10;

  private String _process;
  private String _startNode;

  private int _index;
  private String _language;
  private int _languageTemplateSetCount;
  private String _templateSet;

  /**
   * Transient and not restored, so after deserialisation it is null and getPageIndex returns -1.
   */
  @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  private transient AtomicInteger _pageIndex;
  private String _pageIndexName;
  private int _pagesPerLanguage;
  private int _pagesTotal;

  private long _lastDurationPerPage;
  private long _lastDurationPerLanguage;

  /**
   * Also transient: after deserialisation this final field is null, and fireIndexChanged then
   * throws IllegalStateException.
   */
  @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  private final transient ConcurrentLinkedQueue<Long> _lastStartTimes = new ConcurrentLinkedQueue<Long>();
  private long _frameDurationPerPage;

  private long _siteGenerationStartTime;
  private long _durationPerPage;

  /**
   * <p>Constructor for GenerateTaskInfoBean.</p>
   */
  public GenerateTaskInfoBean() {
    // Fills the start-time buffer with sentinels; fireIndexChanged relies on it holding exactly
    // FRAME_SIZE entries.
    reset();
  }

  /**
   * <p>reset.</p>
   */
  public void reset() {
    // -1 rather than 0 so isFirstIndex stays false until setIndex(0) or the first incrementIndex.
    // Page counts and last durations are not cleared here.
    _index = -1;
    // While this is -1, getEstimatedDuration's per-language estimate turns negative, and the
    // page-based fallback applies.
    _languageTemplateSetCount = -1;
    _frameDurationPerPage = 0;
    _siteGenerationStartTime = 0;
    _durationPerPage = 0;
    _process = null;
    _startNode = null;
    _language = null;
    _templateSet = null;
    _pageIndex = null;
    _pageIndexName = null;
    resetFrameDurationBuffer();
  }

  /**
   * Refills the buffer with FRAME_SIZE entries of -1, which mark start times not yet recorded.
   */
  private void resetFrameDurationBuffer() {
    _lastStartTimes.clear();
    for (int i = 0; i < FRAME_SIZE; i++) {
      _lastStartTimes.offer(-1L);
    }
  }

  /**
   * <p>Getter for the field <code>process</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getProcess() {
    return _process;
  }

  /**
   * <p>Setter for the field <code>process</code>.</p>
   *
   * @param process a {@link java.lang.String} object.
   */
  public void setProcess(String process) {
    this._process = process;
  }

  /**
   * <p>Getter for the field <code>index</code>.</p>
   *
   * @return a int.
   */
  public int getIndex() {
    return _index;
  }

  /**
   * <p>Setter for the field <code>index</code>.</p>
   *
   * @param index a int.
   */
  public void setIndex(int index) {
    this._index = index;
  }

  /**
   * <p>incrementIndex.</p>
   */
  public void incrementIndex() {
    this._index++;
  }

  /**
   * <p>isFirstIndex.</p>
   *
   * @return a boolean.
   */
  public boolean isFirstIndex() {
    return _index == 0;
  }

  /**
   * <p>Getter for the field <code>language</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getLanguage() {
    return _language;
  }

  /**
   * <p>Setter for the field <code>language</code>.</p>
   *
   * @param language a {@link java.lang.String} object.
   */
  public void setLanguage(String language) {
    this._language = language;
  }

  /**
   * <p>Getter for the field <code>templateSet</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getTemplateSet() {
    return _templateSet;
  }

  /**
   * <p>Setter for the field <code>templateSet</code>.</p>
   *
   * @param templateSet a {@link java.lang.String} object.
   */
  public void setTemplateSet(String templateSet) {
    this._templateSet = templateSet;
  }

  /**
   * <p>Getter for the field <code>pageIndex</code>.</p>
   *
   * @return a int.
   */
  public int getPageIndex() {
    // -1 when no page counter has been set, including after deserialisation.
    if (_pageIndex != null) {
      return _pageIndex.get();
    }
    return -1;
  }

  /**
   * <p>Setter for the field <code>pageIndex</code>.</p>
   *
   * @param pageIndex a {@link AtomicInteger} object.
   */
  public void setPageIndex(AtomicInteger pageIndex) {
    this._pageIndex = pageIndex;
    // Setting a counter records a start time for its current value.
    fireIndexChanged();
  }

  /**
   * <p>Getter for the field <code>pageIndexName</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getPageIndexName() {
    return _pageIndexName;
  }

  /**
   * <p>Setter for the field <code>pageIndexName</code>.</p>
   *
   * @param pageIndexName a {@link java.lang.String} object.
   */
  public void setPageIndexName(String pageIndexName) {
    this._pageIndexName = pageIndexName;
  }

  /**
   * <p>Getter for the field <code>pagesPerLanguage</code>.</p>
   *
   * @return a int.
   */
  public int getPagesPerLanguage() {
    return _pagesPerLanguage;
  }

  /**
   * <p>Setter for the field <code>pagesPerLanguage</code>.</p>
   *
   * @param pageCount a int.
   */
  public void setPagesPerLanguage(int pageCount) {
    this._pagesPerLanguage = pageCount;
  }

  /**
   * <p>Getter for the field <code>pagesTotal</code>.</p>
   *
   * @return a int.
   */
  public int getPagesTotal() {
    return _pagesTotal;
  }

  /**
   * <p>Setter for the field <code>pagesTotal</code>.</p>
   *
   * @param pagesTotal a int.
   */
  public void setPagesTotal(int pagesTotal) {
    this._pagesTotal = pagesTotal;
  }

  /**
   * <p>Getter for the field <code>languageTemplateSetCount</code>.</p>
   *
   * @return a int.
   */
  public int getLanguageTemplateSetCount() {
    return _languageTemplateSetCount;
  }

  /**
   * <p>Setter for the field <code>languageTemplateSetCount</code>.</p>
   *
   * @param languageTemplateSetCount a int.
   */
  public void setLanguageTemplateSetCount(int languageTemplateSetCount) {
    this._languageTemplateSetCount = languageTemplateSetCount;
  }

  /**
   * <p>Getter for the field <code>startNode</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getStartNode() {
    return _startNode;
  }

  /**
   * <p>Setter for the field <code>startNode</code>.</p>
   *
   * @param startNode a {@link java.lang.String} object.
   */
  public void setStartNode(String startNode) {
    this._startNode = startNode;
  }

  /**
   * <p>Setter for the field <code>startNode</code>.</p>
   *
   * @param startNode a long.
   */
  public void setStartNode(long startNode) {
    this._startNode = Long.toString(startNode);
  }

  /**
   * <p>Getter for the field <code>lastDurationPerPage</code>.</p>
   *
   * @return a long.
   */
  public long getLastDurationPerPage() {
    return _lastDurationPerPage;
  }

  /**
   * <p>Setter for the field <code>lastDurationPerPage</code>.</p>
   *
   * @param lastDurationPerPage a long.
   */
  public void setLastDurationPerPage(long lastDurationPerPage) {
    this._lastDurationPerPage = lastDurationPerPage;
  }

  /**
   * <p>Getter for the field <code>lastDurationPerLanguage</code>.</p>
   *
   * @return a long.
   */
  public long getLastDurationPerLanguage() {
    return _lastDurationPerLanguage;
  }

  /**
   * <p>getEstimatedDuration.</p>
   *
   * @return a long.
   */
  public long getEstimatedDuration() {
    // Returns 0 while the clock has not passed the recorded start time.
    if (System.currentTimeMillis() > _siteGenerationStartTime) {
      long timeDifference = System.currentTimeMillis() - _siteGenerationStartTime;

      // Example: 60000 ms per language times 3 combinations gives 180000 ms; after 50000 ms
      // elapsed, 130000 ms remain.
      long estimatedTotalDuration = _lastDurationPerLanguage * _languageTemplateSetCount;
      long estimatedDuration = estimatedTotalDuration - timeDifference;

      // Falls back to per-page averages when no language duration is known or the language-based
      // estimate is used up.
      if (_lastDurationPerLanguage <= 0 || estimatedDuration <= 0) {
        if (_pagesTotal > 0) {
          int pageRest;
          if (_pageIndex != null) {
            // Example: 100 pages total, index 40 and 500 ms per page give 30000 ms.
            pageRest = _pagesTotal - _pageIndex.get();
          } else {
            pageRest = _pagesTotal;
          }

          return pageRest * _durationPerPage;
        } else {
          int pageRest;
          if (_pageIndex != null) {
            // Without a page total, the combination count times the current index is used; with no
            // counter the estimate is 0.
            pageRest = _languageTemplateSetCount * _pageIndex.get();
          } else {
            pageRest = 0;
          }

          return pageRest * _durationPerPage;
        }
      } else {
        return estimatedDuration;
      }
    }
    return 0;
  }

  /**
   * <p>Setter for the field <code>lastDurationPerLanguage</code>.</p>
   *
   * @param lastDurationPerLanguage a long.
   */
  public void setLastDurationPerLanguage(long lastDurationPerLanguage) {
    this._lastDurationPerLanguage = lastDurationPerLanguage;
  }

  /**
   * <p>Getter for the field <code>frameSize</code>.</p>
   *
   * @return a int.
   */
  public static int getFrameSize() {
    return FRAME_SIZE;
  }

  /**
   * <p>fireIndexChanged.</p>
   */
  public void fireIndexChanged() {
    if (_pageIndex == null) {
      return;
    }

    // Reached only after deserialisation, where the transient queue is null.
    if (_lastStartTimes == null) {
      throw new IllegalStateException();
    }

    int index = _pageIndex.get();
    long currentMillies = System.currentTimeMillis();

    // Offering before polling keeps the queue at FRAME_SIZE entries, so the polled value is the
    // start time from FRAME_SIZE calls earlier.
    _lastStartTimes.offer(currentMillies);
    long frameStartTime = _lastStartTimes.poll();

    // Index 0 starts the clock. Later indexes average over index+1 pages: start 0, now 9000 and
    // index 2 give 3000 ms per page.
    if (index == 0) {
      _siteGenerationStartTime = currentMillies;
    } else {
      _durationPerPage = (currentMillies - _siteGenerationStartTime) / (index + 1);
    }

    // -1 means the window is not yet full, so the previous frame value is kept. Ten starts
    // spanning 5000 ms give 500 ms per page.
    if (frameStartTime != -1) {
      _frameDurationPerPage = (currentMillies - frameStartTime) / FRAME_SIZE;
    }
  }

  /**
   * <p>Getter for the field <code>frameDurationPerPage</code>.</p>
   *
   * @return a long.
   */
  public long getFrameDurationPerPage() {
    return _frameDurationPerPage;
  }

  /**
   * <p>Getter for the field <code>durationPerPage</code>.</p>
   *
   * @return a long.
   */
  public long getDurationPerPage() {
    return _durationPerPage;
  }
}
