package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The {@link SyntaxAreaExternalEditable} is a base class for {@link ExternalEditable external editable} aspects which
 * are associated with a syntax area.
 */
public abstract class SyntaxAreaExternalEditable implements ExternalEditable {
	private final String _fileTypeExtension;
	private final String _displayName;

	/**
	 * Creates a new instance of {@link SyntaxAreaExternalEditable}.
	 *
	 * @param fileTypeExtension
	 *            the preferred file type extension for the editing session.
	 */
	public SyntaxAreaExternalEditable(final String fileTypeExtension) {
		// A null display name is passed on unchanged by getDisplayName().
		this(fileTypeExtension, null);
	}

	/**
	 * Creates a new instance of {@link SyntaxAreaExternalEditable}.
	 *
	 * @param fileTypeExtension
	 *            the preferred file type extension for the editing session.
	 * @param displayName
	 *            the display name to support filter lists in which {@link ExternalEditable external editable} aspects
	 *            may be filtered. Use {@code null} if you cant or don't want a custom display name.
	 */
	public SyntaxAreaExternalEditable(final String fileTypeExtension, final String displayName) {
		_fileTypeExtension = fileTypeExtension;
		_displayName = displayName;
	}

	/**
	 * Returns the text area
	 *
	 * @return the text area which this aspect is associated with.
	 */
	public abstract SyntaxArea getSyntaxArea();

	@Override
	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtension() {
		return _fileTypeExtension;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void load(final OutputStream out) throws IOException {
		final SyntaxArea syntaxArea = getSyntaxArea();
		final String text = syntaxArea.getText();

		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(text.getBytes("UTF-8"));
			IoUtil.copyStream(in, out);
		} finally {
			// Closing the in-memory stream is harmless; the caller's output stream is left open
			// and stays owned by the caller.
			IoUtil.safeClose(in);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void store(final InputStream in) throws IOException {
		// The whole stream is read on the calling thread before anything touches the syntax area.
		final String text = IoUtil.streamToString(in, "UTF-8");
		// The text area is changed only on the event dispatch thread; the update runs later, so it
		// is not yet visible when store() returns.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				getSyntaxArea().setText(text);
			}
		});
	}
}
