package de.galbevo.common.crypto;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Encodes and decodes values in the same way as the Java {@link de.galbevo.common.crypto.Base64} implementation, but uses '.' and '_' instead of
 * '+' and '/'
 * as special characters and '$' for padding.
 */
public class HtmlIdSafeBase64
{
	/**
     * Translation Table (HTML Identifier Safe) as a char array
     * {@link Character#isLetter(char)}, {@link Character#isDigit(char)}, '_', '.'
     * UnderScore and Dot are used for special characters.
     */
	private static final char[] CA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".toCharArray();

	/**
	 * Translation Table (HTML Identifier Safe) as an int array for decoding
	 */
	private static final int[] IA = new int[256];

	private static final byte[]      EMPTY_BYTE_ARRAY = new byte[0];
	private static final String      CHARSET_NAME     = "UTF-8";
	private static final char        FILLER           = '$';



	static
	{
		Arrays.fill(IA, -1);

		int size = CA.length;
		for (int i = 0; i < size; i++)
		{
			// Every character outside the alphabet keeps -1; a char above 255 passed to IA during
			// decoding throws an ArrayIndexOutOfBoundsException.
			IA[CA[i]] = i;
		}
	}



	public static final String encode(String source)
	{
		try
		{
			return doEncode(source.getBytes(CHARSET_NAME));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}



	public static final String decode(String id)
	{
		try
		{
			return new String(doDecode(id), CHARSET_NAME);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}




	/**
	 * Translates the specified byte array into an Base64 string.
	 * 
	 * @param data
	 *            The byte array
	 * @return The string, empty for <code>null</code> or an empty array
	 */
	public static String doEncode(byte[] data)
	{

		if ((data == null) || (data.length == 0))
		{ return ""; }
		int last = data.length - 1;
		// Four characters are produced per started 3-byte group, so 4 bytes produce 8 characters
		// including padding.
		char[] encArr = new char[(last / 3 + 1) << 2];
		// index into encArr

		int cOff = 0;

		for (int rOff = 0; rOff <= last; rOff += 3)
		{
			int left = last - rOff;
			// bEnd is the index of the last byte in this group, 0 to 2; left counts the bytes
			// after the first one.
			int bEnd = left > 1 ? 2 : left;
			int block = 0;

			// create the bytes in one long and shift
			int n, r = 16;
			for (int i = 0; i <= bEnd; i++)
			{
				n = (int)data[rOff + i];
				block += (n < 0 ? n + 256 : n) << r;
				r -= 8;
			}

			r = 18;
			for (int i = 0; i < 4; i++)
			{
				n = (block >>> r) & 0x3F;
				switch (r)
				{
					// highest 6 bits
					case 18:
						encArr[cOff++] = CA[n];
						break;
					// second
					case 12:
						encArr[cOff++] = CA[n];
						break;
					// third needed?
					case 6:
						// With one byte left only two characters carry data, and with two bytes
						// three do; the rest are '$'.
						encArr[cOff++] = left > 0 ? CA[n] : FILLER;
						break;
					// 4th needed?
					case 0:
						encArr[cOff++] = left > 1 ? CA[n] : FILLER;
				}
				r -= 6;
			}
		}

		return new String(encArr);
	}



	/**
	 * Translates the decoded Base64 string to a byte array.
	 * <p>
	 * First, the bytes of the string are collected to the left according to how many padding characters there are. Then
	 * the bytes are taken from the first byte down. If there are more bits than necessary, the lowest out bits are
	 * ignored.
	 * </p>
	 * 
	 * @param s
	 *            The string
	 * @return The byte array, empty for <code>null</code> or an empty string
	 */
	public static byte[] doDecode(String s)
	{

		if ((s == null) || s.isEmpty())
		{ return EMPTY_BYTE_ARRAY; }
		// count padding characters
		int pad = 0;
		// The loop would run past index 0 when the string is all '$', and then throw.
		for (int i = s.length() - 1; s.charAt(i) == '$'; i--)
		{
			pad++;
		}

		// ignore obsolete characters
		int sepCnt = 0, limit = s.length() - pad;
		for (int i = 0; i < limit; i++)
		{
			// Characters outside the alphabet, such as line breaks, are counted here so they can
			// be skipped during decoding.
			if (IA[s.charAt(i)] < 0)
			{
				sepCnt++;
			}
		}

		// Six bits per valid character, minus one byte per pad character; for example "QUI$" gives
		// 4*6/8 - 1 = 2 bytes.
		int len = ((s.length() - sepCnt) * 6 >> 3) - pad;
		byte[] decoded = new byte[len];

		for (int i = 0, dataEnd = s.length() - pad, bIx = 0; i < dataEnd;)
		{
			// put the bits of four chars into block
			int bits = 0;
			for (int j = 0, c; j < 4 && i < dataEnd;)
			{
				if ((c = IA[s.charAt(i++)]) >= 0)
				{
					bits += c << 18 - 6 * j++;
				}
			}
			// read highest bytes to the left
			for (int k = 0, r = 16; k < 3 && bIx + k < len; k++, r -= 8)
			{
				decoded[bIx + k] = (byte)((bits >> r) & 0xFF);
			}

			bIx += 3;
		}
		return decoded;
	}
}
