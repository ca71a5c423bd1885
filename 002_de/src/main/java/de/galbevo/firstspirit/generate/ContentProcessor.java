package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Public;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Interface for processing generated content. Classes implementing this interface can do whatever they want to do with the generated content.
 *
 */
public interface ContentProcessor extends Public
{
	/**
	 * Called once before the processor is used. This method should do
	 * any initialisation necessary for the processor.
	 *
	 * @param generationContext the GenerationContext
	 * @param dataStream the OutputStream that the processor will write to
	 * @throws java.io.IOException if an I/O error occurs while initialising
	 */
	void init(GenerationContext generationContext, OutputStream dataStream) throws IOException;

	/**
	 * Called if someone asks for a writer for the generated content. The processor
	 * may perform pre-processing on the content by wrapping the actual writer.
	 *
	 * @return the writer that will receive the output
	 * @throws IOException if an I/O error occurs while preparing
	 */
	Writer getWriter() throws IOException;

	/**
	 * Will be called once the generation has finished. This method should do
	 * any cleanup necessary for the processor.
	 *
	 * @throws java.io.IOException if an I/O error occurs
	 */
	void finish() throws IOException;

	/**
	 * Will be called when the generation stops prematurely.
	 */
	void cleanUp();

	/**
	 * Implementations should return <code>true</code> if usage of this
	 * processor requires privileged access to the binary data of a media
	 * reference
	 * @return whether privileged access to the binary data of a media file is needed
	 */
	boolean needsPrivilegedAccessToMediafiles();
}
