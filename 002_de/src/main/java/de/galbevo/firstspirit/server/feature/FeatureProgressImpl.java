package de.galbevo.firstspirit.server.feature;

import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.server.AbstractActionProgress;

/**
 * Feature progress implementation class.
 *
 * @see de.galbevo.firstspirit.feature.FeatureProgress
 */
class FeatureProgressImpl extends AbstractActionProgress implements FeatureProgress {
    /**
     * serial UUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * current feature file
     */
    private FeatureFile _featureFile = null;

    /**
     * element count
     */
    private int _elementCount;

    /**
     * entity count
     */
    private int _entityCount;

    /**
     * byte count
     */
    private long _byteCount;

    /**
     * Constructor for an empty FeatureProgress
     */
    FeatureProgressImpl() {
        // An empty progress has an empty status, is not finished, has no feature file and has all
        // counters at zero.
        this("", false, null, 0, 0, 0, 0L);
    }

    /**
     * Constructor creating a copy of the given feature progress.
     *
     * @param progress State to copy
     */
    FeatureProgressImpl(final FeatureProgress progress) {
        // Copies each value through the interface getters, so any FeatureProgress implementation
        // can be the source. The feature file reference itself is shared.
        this(progress.getStatus(), progress.isFinished(), progress.getFeatureFile(),
                progress.getProgress(), progress.getElementCount(),
                progress.getEntityCount(), progress.getByteCount());
    }

    /**
     * Creates an instance of FeatureProgressImpl.
     *
     * @param status       Current status text
     * @param finished     Is it finished
     * @param featureFile  Current FeatureFile
     * @param progress     Current progress
     * @param elementCount Current element count
     * @param entityCount  Current entity count
     * @param byteCount    Current byte count
     */
    private FeatureProgressImpl(final String status,
                                final boolean finished,
                                final FeatureFile featureFile,
                                final int progress,
                                final int elementCount,
                                final int entityCount,
                                final long byteCount) {
        // Status, progress and the finished flag are kept by AbstractActionProgress; this class
        // adds only the file and the three counters.
        super(status, progress, finished);
        this._featureFile = featureFile;
        this._elementCount = elementCount;
        this._entityCount = entityCount;
        this._byteCount = byteCount;
    }

    @Override
    public int getElementCount() {
        return _elementCount;
    }

    /**
     * Set total element count.
     *
     * @param elementCount Number of elements.
     */
    protected void setElementCount(final int elementCount) {
        this._elementCount = elementCount;
    }

    @Override
    public int getEntityCount() {
        return _entityCount;
    }

    void setEntityCount(final int entityCount) {
        this._entityCount = entityCount;
    }

    @Override
    public long getByteCount() {
        return _byteCount;
    }

    /**
     * Set total byte length.
     *
     * @param byteCount Length of bytes.
     */
    protected void setByteCount(final long byteCount) {
        this._byteCount = byteCount;
    }

    @Override
    public FeatureFile getFeatureFile() {
        return _featureFile;
    }

    /**
     * Set FeatureFile in current progress.
     *
     * @param featureFile FeatureFile.
     */
    protected void setFeatureFile(final FeatureFile featureFile) {
        this._featureFile = featureFile;
    }

    /**
     * Add a log text message.
     *
     * @param message new log text message string
     */
    protected void log(final String message) {
        // Appends the message as given, with no separator, so callers must supply their own line
        // breaks.
        _log.append(message);
    }


}
