package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Conveys the information what views are external editable and how they
 * should act to enable external editing.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface ExternalEditable {
	/**
	 * {@link AspectType} for this {@link ExternalEditable}.
	 */
	AspectType<ExternalEditable> TYPE = new AspectType<ExternalEditable>() {
	};

	// Name shown to the user for the external editing of this view.
	String getDisplayName();
	// File extension used for the externally edited content.
	String getExtension();
	// Writes the view content to the given stream for external editing; IO failures are passed on
	// to the caller.
	void load(OutputStream out) throws IOException;
	// Reads the externally edited content back from the given stream.
	void store(InputStream in) throws IOException;
}
