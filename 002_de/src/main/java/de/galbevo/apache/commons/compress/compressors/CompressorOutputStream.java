package de.galbevo.apache.commons.compress.compressors;

import java.io.OutputStream;

/**
 * Abstract superclass for compressor output streams.
 */
public abstract class CompressorOutputStream extends OutputStream {
}
