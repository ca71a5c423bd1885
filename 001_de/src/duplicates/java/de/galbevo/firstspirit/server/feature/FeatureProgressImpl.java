package de.galbevo.firstspirit.server.feature;

import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.server.AbstractActionProgress;

/**
 * Implementation of {@link FeatureProgress}.
 */
class FeatureProgressImpl extends AbstractActionProgress implements FeatureProgress {
  /** Serial UID. */
  private static final long serialVersionUID = 1L;

  /** The feature file. */
  private FeatureFile _featureFile = null;
  /** The number of elements. */
  private int _elementCount;

  /**
   * The number of entities covered so far.
   */
  private int _entityCount;

  /** The length of entry data. */
  private long _byteCount;

  /**
   * Constructs a new instance.
   */
  FeatureProgressImpl() {
    // Starts empty: no status, not finished, no feature file, and all counters at zero.
    this("", false, null, 0, 0, 0, 0L);
  }

  /**
   * Constructs a copy of a specified {@link FeatureProgress}.
   *
   * @param progress The progress to be copied.
   */
  FeatureProgressImpl(final FeatureProgress progress) {
    // Copies every field the FeatureProgress interface exposes; the log passed to the superclass
    // is not copied and starts as null.
    this(progress.getStatus(), progress.isFinished(), progress.getFeatureFile(), progress.getProgress(),
        progress.getElementCount(), progress.getEntityCount(), progress.getByteCount());
  }

  /**
   * Constructs a new instance.
   *
   * @param status The current status.
   * @param finished The finished flag.
   * @param featureFile The feature file.
   * @param progress The progress percentage.
   * @param elements The element count.
   * @param entities The entity count.
   * @param bytes The byte count.
   */
  private FeatureProgressImpl(final String status, final boolean finished, final FeatureFile featureFile, final int progress,
                      final int elements, final int entities, final long bytes) {
    // The log argument to the superclass is null here, so log() relies on the superclass providing
    // _log.
    super(status, progress, finished, null);
    _featureFile = featureFile;
    _elementCount = elements;
    _entityCount = entities;
    _byteCount = bytes;
  }

  /**
   * <i>Method from interface:</i> <code>FeatureProgress</code><br>
   * Returns the number of Entries actually imported.
   *
   * @return The number of Entries actually imported.
   */
  @Override
  public int getElementCount() {
    return _elementCount;
  }

  /**
   * Sets the number of Entries actually imported.
   *
   * @param elementCount The number of Entries actually imported.
   */
  protected void setElementCount(int elementCount) {
    _elementCount = elementCount;
  }

  /**
   * Returns the number of Entities actually imported.
   *
   * @return The number of Entities actually imported.
   */
  @Override
  public int getEntityCount() {
    return _entityCount;
  }

  /**
   * Sets the number of Entities actually imported.
   *
   * @param entityCount The number of Entities actually imported.
   */
  void setEntityCount(int entityCount) {
    _entityCount = entityCount;
  }

  /**
   * <i>Method from interface:</i> <code>FeatureProgress</code><br>
   * Returns the number of bytes actually imported.
   *
   * @return The length of entry data.
   */
  @Override
  public long getByteCount() {
    return _byteCount;
  }

  /**
   * Sets the number of bytes actually imported.
   *
   * @param byteCount The number of bytes actually imported.
   */
  protected void setByteCount(long byteCount) {
    _byteCount = byteCount;
  }

  /**
   * <i>Method from interface:</i> <code>FeatureProgress</code><br>
   * Returns the feature file.
   *
   * @return The feature file.
   */
  @Override public FeatureFile getFeatureFile() {
    return _featureFile;
  }

  /**
   * Sets the feature file.
   *
   * @param featureFile The feature file.
   */
  protected void setFeatureFile(FeatureFile featureFile) {
    _featureFile = featureFile;
  }

  /**
   * Appends a message to the log.
   *
   * @param message The appended message.
   */
  protected void log(final String message) {
    // The message is appended without a separator.
    _log.append(message);
  }
}
