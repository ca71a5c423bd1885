/*
 * Validates generated output as JSON while it is written. init wraps the output stream, in the
 * context's encoding, in a writer that expects a JSON root object and pretty-prints when the
 * context's JSON settings ask for it. Every validation error is logged on the generation context
 * and also written into the output as a marker.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.json.JsonValidatingWriter;
import de.galbevo.firstspirit.access.GenerationContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class JsonValidator implements ContentProcessor {
	public static final String PROCESSOR_NAME = "JSON-Validator";

	private JsonValidatingWriter _writer;

	public JsonValidator() {
	}

	@Override
	public void init(final GenerationContext generationContext, final OutputStream outputStream) throws IOException {
		_writer = JsonValidatingWriter.expectJsonRootObject(new OutputStreamWriter(outputStream, generationContext.getEncoding()), () -> generationContext.getJson().isPrettyPrinting());
		_writer.setErrorSignaler((message) -> {
			generationContext.logError(message);
			_writer.writeErrorMarker(" <----- " + message);
		});
	}

	@Override
	public Writer getWriter() {
		return _writer;
	}

	@Override
	public void finish() throws IOException {
		// finish may be called without init, in which case there is no writer to close.
		if(_writer != null)
			_writer.close();
	}

	public void cleanUp() {
		/* do nothing */
	}

	@Override
	public boolean needsPrivilegedAccessToMediafiles() {
		return false;
	}
}
