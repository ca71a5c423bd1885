package de.galbevo.storage;

/**
 * A FileContent backed by an empty byte array.
 */
public class EmptyFileContent extends ByteArrayFileContent
{
	/**
	 * One shared empty array; having length zero it cannot be changed.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	public EmptyFileContent(File file) {
		super(file, EMPTY_BYTE_ARRAY);
	}
}
