/*
 * A FileReader that deletes its file on close.
 */
package de.galbevo.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SelfDeleteFileReader extends FileReader
{
	private final File _file;

	public SelfDeleteFileReader(final File file) throws FileNotFoundException
	{
		super(file);
		_file = file;
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			// Runs even if closing fails; a file that cannot be deleted now is scheduled for
			// deletion when the JVM exits.
			if (!_file.delete())
			{
				_file.deleteOnExit();
			}
		}
	}
}
