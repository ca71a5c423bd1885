/*
 * Collects static helpers for byte data and trust: hex and Base64 conversion, big-endian packing
 * of int and long values, SHA hashing, a shared random source and certificate checks. Hex output
 * reads a 256-entry lookup table filled by the static initializer. Every random value comes from
 * one SecureRandom, built on first use in a nested holder class that also mixes in and rewrites a
 * seed file. The canTrust overloads for classes and code sources reduce to the certificate-array
 * check, which compares against certificates loaded once from a JKS keystore class-path resource
 * in a second holder. getTrustedCertMacs keys one HMAC per certificate from that same list.
 */
package de.galbevo.common.crypto;

import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.SystemSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Crypto helper functions: hex and Base64 conversion, hashing, random numbers and checks whether classes,
 * code sources or certificates can be trusted.
 */
public class CryptoUtilities
{
	/**
	 * Passed to MessageDigest.getInstance in computeHash; the standard provider maps this name to
	 * SHA-1, so every hash here is 20 bytes and a hex string from hash is 40 characters.
	 */
	public static final String HASH_FUNCTION = "SHA";                    //Name der verwendeten HASH-Funktion
	/**
	 * Charset name used by computeHash(String) and getTrustedCertMacs to turn text into bytes
	 * before hashing or MACing.
	 */
	public static final String ENCODING = "ASCII";                       //Verwendeter Zeichenzeichensatz

	/**
	 * Only the static members are meant to be used, so no instances are created.
	 */
	private CryptoUtilities()
	{
	}

	/**
	 * Returns a <code>SecureRandom</code>. This is the prefered alternative to <code>getRandom()</code>.
	 *
	 * @return a seeded <code>SecureRandom</code>
	 * @see java.security.SecureRandom
	 */
	public static SecureRandom getSecureRandom()
	{
		// Delegating to the holder class means the generator and its seed file are set up only on
		// the first call.
		return SecureRandomProvider.get();
	}

	/**
	 * Hex-encodes each byte as two uppercase digits by table lookup; the + 128 shifts the signed
	 * range -128..127 onto indexes 0..255. Example: byte -1 reads index 127, which holds FF, so
	 * {1, -1} gives 01FF. A null array throws.
	 */
	public static String bytesToString(final byte[] bytes)
	{
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			result.append(byteToHex[b + 128]);
		}

		return result.toString();
	}

	/**
	 * Inverse of bytesToString, accepting either letter case. The length is halved with integer
	 * division, so an odd trailing character is dropped, and a pair that is not hex throws
	 * NumberFormatException.
	 */
	public static byte[] stringToBytes(final String string)
	{
		byte[] result = new byte[string.length() / 2];
		for (int i = 0; i < result.length; i++)
		{
			final int stringIndex = i * 2;
			// parseInt yields 0..255 and the cast wraps values above 127, so FF becomes -1.
			result[i] = (byte)Integer.parseInt(string.substring(stringIndex, stringIndex + 2), 16);
		}

		return result;
	}


	/**
	 * Returns the same shared SecureRandom, typed as Random.
	 */
	@Deprecated
	public static Random getRandom()
	{
		return getSecureRandom();
	}


	//--------------------------------------------------
	// XORcrypt Werte

	public static byte[] xORcrypt(final byte[] data, final byte[] key)
	{
		// The output has the data's length and the key repeats cyclically, so a 3-byte key covers
		// indexes 0, 1, 2, 0, 1, and so on. An empty key throws ArithmeticException from the
		// modulo. Applying the same key twice restores the input.
		byte[] retData = new byte[data.length];

		for (int i = 0; i < data.length; i++)
		{
			retData[i] = (byte)(data[i] ^ key[i % key.length]);
		}

		return retData;
	}


	//--------------------------------------------------
	// Base64 Ecoder/Decoder

	public static String base64Encode(byte[] src)
	{
		return Base64.encode(src, false);
	}

	public static String base64Encode(long value)
	{
		// The long is first split into its 8 big-endian bytes by longToBytes.
		return Base64.encode(longToBytes(value), false);
	}

	public static String base64Encode(byte[] src, boolean lineBreak)
	{
		return Base64.encode(src, lineBreak);
	}

	public static byte[] base64Decode(String input)
	{
		return Base64.decode(input);
	}


	//--------------------------------------------------
	// Byte <-> Long/Int Convertion

	public static long bytesToLong(byte[] inBytes)
	{
		// Reads the first 8 bytes most significant first; masking with 0xffL keeps negative bytes
		// from sign-extending, and because the shifted parts never overlap, + acts as bitwise OR.
		// Shorter arrays throw ArrayIndexOutOfBoundsException, and extra bytes are ignored.
		return
				((inBytes[0] & 0xffL) << 56) +
						((inBytes[1] & 0xffL) << 48) +
						((inBytes[2] & 0xffL) << 40) +
						((inBytes[3] & 0xffL) << 32) +
						((inBytes[4] & 0xffL) << 24) +
						((inBytes[5] & 0xffL) << 16) +
						((inBytes[6] & 0xffL) << 8) +
						(inBytes[7] & 0xffL);
	}

	public static byte[] longToBytes(long in)
	{
		byte[] outBytes = new byte[8];
		longToBytes(in, outBytes);
		return outBytes;
	}

	/**
	 * Writes into the first 8 slots of a caller-supplied array, most significant byte first, so
	 * the array must hold at least 8 bytes. Example: 258 gives 0, 0, 0, 0, 0, 0, 1, 2.
	 */
	public static void longToBytes(long in, byte[] outBytes)
	{
		outBytes[0] = (byte)((in >>> 56) & 0xffL);
		outBytes[1] = (byte)((in >>> 48) & 0xffL);
		outBytes[2] = (byte)((in >>> 40) & 0xffL);
		outBytes[3] = (byte)((in >>> 32) & 0xffL);
		outBytes[4] = (byte)((in >>> 24) & 0xffL);
		outBytes[5] = (byte)((in >>> 16) & 0xffL);
		outBytes[6] = (byte)((in >>> 8) & 0xffL);
		outBytes[7] = (byte)(in & 0xffL);
	}

	public static int bytesToInt(byte[] inBytes)
	{
		// Four-byte counterpart of bytesToLong; the top byte shifted by 24 carries the sign, so
		// {-1, -1, -1, -1} gives -1.
		return
				((inBytes[0] & 0xff) << 24) +
						((inBytes[1] & 0xff) << 16) +
						((inBytes[2] & 0xff) << 8) +
						(inBytes[3] & 0xff);
	}

	/**
	 * Inverse of bytesToInt, most significant byte first.
	 */
	public static byte[] intToBytes(int in)
	{
		byte[] outBytes = new byte[4];
		outBytes[0] = (byte)((in >>> 24) & 0xff);
		outBytes[1] = (byte)((in >>> 16) & 0xff);
		outBytes[2] = (byte)((in >>> 8) & 0xff);
		outBytes[3] = (byte)(in & 0xff);
		return outBytes;
	}


	//--------------------------------------------------
	// Nachrichten-Hilfsfunktionen

	public static String arrayToString(Object o)
	{
		// Formats arrays as source-like literals in braces: a byte array {1, -2} becomes {
		// (byte)1, (byte)-2 }. Null gives the text null, and a non-array object uses its own
		// toString.
		if (o == null) return "null";

		// Kein Array?
		if (!o.getClass().isArray()) return o.toString();

		// The JVM class name separates the remaining cases: [L marks an array of objects and [[ a
		// nested array.
		String cl = o.getClass().getName();
		StringBuilder sb = new StringBuilder("{ ");

		// Datenfelder an den Bildschirm geben
		if (o instanceof byte[])
		{
			byte[] ba = (byte[])o;
			for (int i = 0; i < ba.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append("(byte)");
				sb.append(ba[i]);
			}
		}
		else if (o instanceof char[])
		{
			char[] ca = (char[])o;
			for (int i = 0; i < ca.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append('\'');
				sb.append(ca[i]);
				sb.append('\'');
			}
		}
		else if (o instanceof short[])
		{
			short[] sa = (short[])o;
			for (int i = 0; i < sa.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append("(short)");
				sb.append(sa[i]);
			}
		}
		else if (o instanceof int[])
		{
			int[] ia = (int[])o;
			for (int i = 0; i < ia.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append(ia[i]);
			}
		}
		else if (o instanceof long[])
		{
			long[] la = (long[])o;
			for (int i = 0; i < la.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append(la[i]);
				sb.append('L');
			}
		}
		else if (o instanceof float[])
		{
			float[] fa = (float[])o;
			for (int i = 0; i < fa.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append(fa[i]);
				sb.append('F');
			}
		}
		else if (o instanceof double[])
		{
			double[] da = (double[])o;
			for (int i = 0; i < da.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append(da[i]);
				sb.append('D');
			}
		}
		else if (o instanceof String[])
		{
			// This branch has to stay ahead of the generic [L case, because a String array's class
			// name also starts with [L. Null entries print as "null" inside the quotes.
			String[] sa = (String[])o;
			for (int i = 0; i < sa.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append('"');
				sb.append(sa[i]);
				sb.append('"');
			}
		}
		else if (cl.startsWith("[L"))
		{
			Object[] oa = (Object[])o;
			for (int i = 0; i < oa.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append(oa[i]);
			}
		}
		else if (cl.startsWith("[["))
		{
			// Each inner array is formatted recursively, so an int[][] {{1}, {2}} prints { { 1 },
			// { 2 } }.
			Object[] aa = (Object[])o;
			for (int i = 0; i < aa.length; i++)
			{
				if (i > 0) sb.append(", ");
				sb.append(arrayToString(aa[i]));
			}
		}
		else
		{
			// Reached only by boolean arrays, the one primitive array type without a branch above.
			sb.append("(unknown array type)");
		}

		sb.append(" }");

		return sb.toString();
	}

	//--------------------------------------------------
	// Krypto-Hilfsfunktionen

	// Hilfsfunktion um 'Byte-Arrays' mit Zufallszahlen zu fuellen
	public static void rndFill(byte[] b, int off, int len)
	{
		// Random bytes go through a temporary array, so only b[off] to b[off + len - 1] are
		// written. A range outside b throws from arraycopy after the bytes are drawn.
		byte[] rnd = new byte[len];
		getSecureRandom().nextBytes(rnd);
		System.arraycopy(rnd, 0, b, off, len);
	}

	//Hilfsfunktion um einen String zu gehashen und als HEX-String zu liefern
	public static String hash(String s)
	{
		// Gives the uppercase hex of the SHA digest of the text's ASCII bytes.
		return bytesToString(computeHash(s));
	}

	//Hilfsfunktion um einen String zu Hashen und als Byte-Array zu liefern
	private static byte[] computeHash(String s)
	{
		// Unchecked exceptions pass through unchanged; checked ones, such as an unknown charset,
		// are wrapped.
		try
		{
			// Characters outside ASCII are replaced by the charset's replacement byte, so strings
			// differing only in such characters hash alike.
			return computeHash(s.getBytes(ENCODING));
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hilfsfunktion um ein Byte-Array zu hashen und als Byte-Array zu liefern.
	 *
	 * @param b
	 *            die zu hashenden Daten
	 * @return der Hashwert
	 */
	public static byte[] computeHash(byte[] b)
	{
		try
		{
			// A fresh digest is obtained per call, so concurrent callers share no digest state.
			MessageDigest md = MessageDigest.getInstance(HASH_FUNCTION);
			return md.digest(b);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	//--------------------------------------------------


	/**
	 * Checks if this class can be trusted.
	 * 
	 * @param clazz
	 *            the class to test
	 * @return vertrauenswuerdig true if and only if ...
	 *         <ul>
	 *         <li>the parameter's class has a package name starting with <code>de.galbevo.</code></li>
	 *         <li>its jar has been signed with a trusted certificate</li>
	 *         <li>or a dev key is configured</li>
	 *         </ul>
	 */
	public static boolean canTrust(final Class<?> clazz)
	{
		final String identifier = clazz.getName();
		if (identifier.startsWith("de.galbevo."))
		{
			// When a dev key is configured, any class under the package prefix is accepted without
			// looking at signers.
			if (SystemSettings.getDevKey() != null)
			{
				return true;
			}

			// getSigners returns null for unsigned classes, which then fall through to false; of
			// the signers, only Certificate entries are kept, in the order returned.
			final Object[] signers = clazz.getSigners();
			if (signers != null)
			{
				// the signers' certificate paths, each from the signer's own certificate up
				return canTrust(Arrays.stream(signers).filter(Certificate.class::isInstance).toArray(Certificate[]::new));
			}
		}

		return false;
	}


	/**
	 * Accepts one certificate if it equals a keystore certificate or its signature verifies with
	 * one of their public keys. A failed verify moves on to the next trusted certificate, and null
	 * gives false.
	 */
	public static boolean canTrust(final Certificate cert)
	{
		if (cert == null)
		{
			return false;
		}

		try
		{
			for (Certificate trustedCert : TrustedCerts.VALUE)
			{
				if (cert.equals(trustedCert))
				{
					return true;
				}
				else
				{
					try
					{
						cert.verify(trustedCert.getPublicKey());
						return true;
					}
					catch (Exception e)
					{
						// konnte nicht verifiziert werden
					}
				}
			}
		}
		catch (Exception e)
		{
			// alle moeglichen Exceptions werden gefangen
			return false;
		}

		return false;
	}


	/**
	 * True as soon as any one signer's certificate path passes canTrust(Certificate[]); null
	 * sources, unsigned sources and empty paths give false.
	 */
	public static boolean canTrust(final CodeSource codeSource)
	{
		if (codeSource == null)
		{
			return false;
		}

		final CodeSigner[] signers = codeSource.getCodeSigners();
		if (signers != null)
		{
			for (CodeSigner signer : signers)
			{
				// Each signer's path is followed from the signer's own certificate up (see
				// canTrust(Certificate[])).
				List<? extends Certificate> certificates = signer.getSignerCertPath().getCertificates();
				// Empty paths are skipped, so the array check is never handed a zero-length array.
				int certCount = certificates.size();
				if (certCount > 0)
				{
					if (canTrust(certificates.toArray(new Certificate[certCount])))
					{
						return true;
					}
				}
			}
		}

		return false;
	}


	/**
	 * Walks the chain from the first entry: a certificate that equals or is signed by a trusted
	 * one ends the walk with true; otherwise it must verify against the next entry's key before
	 * the walk moves up. Example: for [leaf, intermediate, root] with only root trusted, the leaf
	 * fails the trust test and verifies against the intermediate, and the intermediate then
	 * verifies against root's key, giving true.
	 */
	public static boolean canTrust(final Certificate[] certs)
	{
		if (certs == null || certs.length == 0)
		{
			return false;
		}

		try
		{
			for (int i = 0; i < certs.length; i++)
			{
				final Certificate cert = certs[i];
				for (Certificate trustedCert : TrustedCerts.VALUE)
				{
					if (cert.equals(trustedCert))
					{
						return true;
					}
					else
					{
						try
						{
							cert.verify(trustedCert.getPublicKey());
							return true;
						}
						catch (Exception e)
						{
							// konnte nicht verifiziert werden
						}
					}
				}
				// A certificate further up counts only when it signed this one, so a trusted
				// certificate that merely stands in the path is not enough.
				if (i + 1 < certs.length)
				{
					try
					{
						cert.verify(certs[i + 1].getPublicKey());
					}
					catch (Exception e)
					{
						return false;
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			// Laufzeitfehler werden gefangen
			return false;
		}

		// Reached when the last certificate is neither trusted nor signed by a trusted
		// certificate.
		return false;
	}


	/**
	 * Returns the value of the first CN= part of an X.509 subject, or null when there is none; any
	 * other certificate type throws. Example: CN=Build, O=Org gives Build.
	 */
	static String getSubjectName(final Certificate cert)
	{
		if ("X.509".equals(cert.getType()))
		{
			// getName returns the RFC 2253 form, whose attributes are comma-separated with the
			// most specific one first.
			String subject = ((X509Certificate)cert).getSubjectX500Principal().getName();
			for (String s : subject.split(","))
			{
				String token = s.trim();
				if (token.startsWith("CN="))
				{
					return token.substring(3);
				}
			}
			return null;
		}
		else
		{
			throw new IllegalArgumentException("Illegal certificate type: " + cert.getType());
		}
	}


	/**
	 * Returns one HMAC-SHA-1 value per trusted certificate, in keystore order, keyed by the
	 * certificate's encoded form. Any failure, including a null message, becomes an
	 * IllegalStateException.
	 */
	public static List<byte[]> getTrustedCertMacs(final String message)
	{
		try
		{
			List<byte[]> result = new ArrayList<byte[]>(TrustedCerts.VALUE.size());
			for (Certificate cert : TrustedCerts.VALUE)
			{
				// If the encoding exceeds the 64-byte SHA-1 block, the HMAC constructor first
				// replaces the key by its digest.
				HMAC hmac = HMAC.getHmacSHA(cert.getEncoded());
				result.add(hmac.doFinal(message.getBytes(ENCODING)));
			}
			return result;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Error computing trusted cert HMACs - " + e, e);
		}
	}

	/*
	 * <b>WARNUNG:</b> Verwendung auf eigene Gefahr<br> <br> Allgemeiner
	 * Statischer Schluessel, welcher es jedem <br> erlaubt, NUR
	 * <i>geringfuegig geschuetzte</i> Nachrichten auszufuehren.
	 * 
	 * @return staticKey ein byte-array.
	 */

	public final static byte[] staticKey = {
			'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
	};


	// Hex-Darstellung fuer jeden Bytewert, Index ist Bytewert + 128
	private static final String[] byteToHex = new String[256];

	/**
	 * Fills byteToHex so index i holds the two-digit hex of the byte i - 128. The & 0xFF maps
	 * negative bytes to 128..255, and single digits get a leading zero: i = 0 is byte -128, giving
	 * 80; i = 129 is byte 1, giving 01. Locale.ENGLISH keeps the uppercasing independent of the
	 * default locale.
	 */
	static
	{
		for (int i = 0; i < byteToHex.length; i++)
		{
			byte b = (byte)(i - 128);
			String s = Integer.toHexString(b & 0xFF).toUpperCase(Locale.ENGLISH);
			if (s.length() < 2)
			{
				byteToHex[i] = '0' + s;
			}
			else
			{
				byteToHex[i] = s;
			}
		}
	}

	// @formatter:off

	/**
	 * Public key component.
	 */
	public final static BigInteger publicExponent = new BigInteger("65537");

	/**
	 * RSA modul component.
	 */
	public final static BigInteger modulus = new BigInteger("96258917107307914386936583803985660130773685971713212708023920553617878017103612274349242838220788278147744968764650456614832605573542316417562014237404136320569511255566321244343824138205986068896950644765714194136619072076338243645297579091450037766035467465251465318651814111840644815181552206657350980643");

	// @formatter:on
	// @formatter:off

	/**
	 * Public key component.
	 */
	public final static BigInteger publicExponent2 = new BigInteger("65537");

	/**
	 * RSA modul component.
	 */
	public final static BigInteger modulus2 = new BigInteger("885645628636140251664228453917068910617228049569594165112507637011354037016773697226642850902452029184628725130576359198164099352578597010590539266574430599340395001523921944448759628352704000691499923595420562008088030300047237258206907781879998877366578268860533319306924610497196124862061467271824207657089542581976608265318918230142330545381600085671621106449816581149034939910681073020229539596420784227649223238086509045061805647592748927235804876586643733");
	
	// @formatter:on
	// @formatter:off

	/**
	 * Public key component.
	 */
	public final static BigInteger publicExponent3 = new BigInteger("65537");

	/**
	 * RSA modul component.
	 */
	public final static BigInteger modulus3 = new BigInteger("89176807339601150013070706233671035036729264241115071246144642715438668417188220012763869044121728024452983471715936060362246747016389215059886984990356709008667979923945954732508389026618100721694735079337191825906095321177794712204916932546968703233902450348735909897267803717425243685227440749452534204893");

	// @formatter:on

	@findbugs.SuppressWarnings("DE_MIGHT_IGNORE")
	private static class SecureRandomProvider
	{
		/**
		 * The one generator shared by every caller of getSecureRandom.
		 */
		private static final SecureRandom RANDOM;

		static
		{
			SecureRandom random;
			try
			{
				// Falls back to the platform default when this named algorithm or provider is
				// unavailable.
				random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			}
			catch (Exception e)
			{
				random = new SecureRandom();
			}

			RANDOM = random;
			// Drawing a byte first lets the generator seed itself; with SHA1PRNG, a setSeed before
			// the first draw would replace that self-seeding instead of adding to it.
			RANDOM.nextBytes(new byte[1]);

			// setSeed supplements the existing seed, so time, class hash, host address and seed
			// file each add to the state rather than replace it.
			RANDOM.setSeed(System.nanoTime() + CryptoUtilities.class.hashCode());

			try
			{
				RANDOM.setSeed(InetAddress.getLocalHost().getAddress());
			}
			catch (Exception e)
			{
				// Adresse ist nur zusaetzliche Entropie
			}

			try
			{
				final File seedFile;
				// The crypto.seedfile system property takes precedence; otherwise the file lies in
				// the configured home directory, or in the working directory when none is
				// configured.
				if (System.getProperty(CRYPTO_SEEDFILE_PROPERTY) != null)
				{
					seedFile = new File(System.getProperty(CRYPTO_SEEDFILE_PROPERTY));
				}
				else
				{
					final Path configuredHomeDir = FileUtilities.getHomeDir();
					final File homeDir = (configuredHomeDir == null) ? null : configuredHomeDir.toFile();
					seedFile = new File(homeDir, SEED_FILENAME);
				}
				// A missing file is skipped here and created by the write below.
				if (seedFile.exists())
				{
					RANDOM.setSeed(IoUtil.fileToByteArray(seedFile));
				}
				// 64 fresh bytes replace the file's content, so the next start is seeded from this
				// run's state. Any failure in this block, such as an unwritable directory, is
				// swallowed.
				final byte[] newSeed = new byte[64];
				RANDOM.nextBytes(newSeed);

				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream(seedFile.getAbsolutePath(), false);
					out.write(newSeed);
				}
				finally
				{
					IoUtil.safeClose(out);
				}
			}
			catch (Exception e)
			{
				// Seed-Datei ist optional
			}
		}

		public static SecureRandom get()
		{
			return RANDOM;
		}
	}

	/**
	 * Loads the trusted certificates once, when first touched by canTrust or getTrustedCertMacs.
	 */
	private static final class TrustedCerts
	{
		/**
		 * Fixed-size list of every certificate in the keystore, in alias enumeration order.
		 */
		private static final List<Certificate> VALUE;

		static
		{
			List<Certificate> trustedCerts = new ArrayList<Certificate>();

			InputStream keyIn = null;
			try
			{
				// suche keystore zuerst absolut und dann relativ zur Klasse als resource
				keyIn = CryptoUtilities.class.getResourceAsStream("/e-spirit.jks");

				// A leading slash looks the resource up at the class-path root; the second lookup
				// resolves relative to this class's package.
				if (keyIn == null)
				{
					keyIn = CryptoUtilities.class.getResourceAsStream("e-spirit.jks");
					if (keyIn == null)
					{
						// An absent keystore makes class initialization fail, so every later use
						// of TrustedCerts throws an error.
						throw new RuntimeException("Unable to load keystore!");
					}
				}

				// aus keystore alle zertifikate auslesen
				char[] storepass = { 'K', 'E', 'Y', 'S', 'T', 'O', 'R', 'E', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D' };
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(keyIn, storepass);
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					// getCertificate gives the certificate of a trusted-certificate entry or the
					// first certificate of a key entry's chain.
					Certificate cert = ks.getCertificate(alias);
					trustedCerts.add(cert);
				}
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new RuntimeException("Unable to load keystore!", e);
			}
			finally
			{
				IoUtil.safeClose(keyIn);
				// Assigning in finally satisfies the definite-assignment rule for the final field
				// on every path, including the failing ones.
				VALUE = Arrays.asList(trustedCerts.toArray(new Certificate[trustedCerts.size()]));
			}
		}
	}

	/** Dateiname, indem sich die zufaellige Startbasis befindet */
	public static final String SEED_FILENAME = "firstspirit.rnd";

	/**
	 * System property that overrides the seed file location.
	 */
	private static final String CRYPTO_SEEDFILE_PROPERTY = "crypto.seedfile";
}
