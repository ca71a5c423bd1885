package de.galbevo.firstspirit.common;

import de.galbevo.common.crypto.CryptoUtilities;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Ein paar nützliche, String-bezogene Funktionen, die grundsätzlich statisch
 * sind.
 */
public class StringUtil extends de.galbevo.common.StringUtil
{
  private StringUtil()
  {
    // empty
  }

  /**
   * Testet den übergebenen String darauf, ob er leer ist.
   *
   * @param s
   *          referenz auf einen String.
   *
   * @return true, wenn der String leer ist, false sonst.
   */
  public static boolean isEmpty(String s)
  {
    return de.galbevo.common.StringUtil.isEmpty(s);
  }

  /**
   * Ersetzt alle vorkommnisse von strDel in str durch strReplace.
   *
   * @param str
   *          der String, der verändert werden soll.
   * @param strDel
   *          das Substring, das entfernt werden soll.
   * @param strReplace
   *          das String, durch das entfernte Substrings ersetzt werden.
   */
  public static StringBuilder replaceInStringBuilder(
    StringBuilder str, String strDel, String strReplace
  )
  {
    // Null or empty strDel returns str unchanged, because an empty pattern would match at every
    // offset forever. A pattern longer than str cannot match.
    if (str == null
      || isEmpty(strDel)
      || strDel.length() > str.length())
    {
      return str;
    }
    if (strReplace == null)
    {
      strReplace = "";
    }
    int iCnt = 0;
    while (true)
    {
      iCnt = indexOf(str, strDel, iCnt);

      if (iCnt < 0)
      {
        break;
      }

      str.replace(iCnt, iCnt + strDel.length(), strReplace);
      // The search resumes after the inserted text, so a replacement that contains strDel is not
      // matched again. This avoids an endless loop, for example when replacing "a" with "aa".
      iCnt += strReplace.length();
    }
    return str;
  }

  /**
   * Ersetzt in str alle Textmuster aus dem map-Attribut durch die dazugehoerigen
   * Werte der Eintraege
   *
   * @param str
   *          Der Text, der veraendert werden soll
   * @param map
   *          die Muster und ihre Ersatzwerte
   */
  public static StringBuilder replaceInStringBuilder(
    StringBuilder str, Map<String,String> map
  )
  {
    if (map == null || map.size() == 0)
    {
      return str;
    }
    String name;
    String value;
    // Entries are applied one after another in the map's iteration order. A later pattern can
    // therefore match text that an earlier replacement produced.
    for (Map.Entry<String,String> entry : map.entrySet())
    {
      name = entry.getKey();
      value = entry.getValue();
      replaceInStringBuilder(str, name,value);
    }
    return str;
  }

  /**
   * Ersetzt alle vorkommnisse von strDel in str durch strReplace.
   *
   * @param str
   *          der String, der verändert werden soll.
   * @param strDel
   *          das Substring, das entfernt werden soll.
   * @param strReplace
   *          das String, durch das entfernte Substrings ersetzt werden.
   */
  public static StringBuffer replaceInStringBuffer(
    StringBuffer str, String strDel, String strReplace
  )
  {
    if (str == null)
    {
      return null;
    }
    if (strDel == null || strDel.length() == 0)
    {
      return str;
    }
    if (strReplace == null)
    {
      strReplace = "";
    }
    int iCnt = 0;
    while (true)
    {
      iCnt = indexOf(str, strDel, iCnt);

      if (iCnt < 0)
      {
        break;
      }

      str.replace(iCnt, iCnt + strDel.length(), strReplace);
      // Skipping past the replacement keeps a replacement that contains strDel from being matched
      // again and looping endlessly.
      iCnt += strReplace.length();
    }
    return str;
  }

  /**
   * Ersetzt in <code>source</code> alle Textmuster aus <code>map</code>
   * durch die dazugehoerigen Werte aus den Map-Eintraegen.
   *
   * @param source the source.
   * @param map the Muster und ihre Ersatzwerte.
   *
   * @return the <code>source</code> with replaced strings.
   */
  public static StringBuffer replaceInStringBuffer(
    StringBuffer source, Map<String,?> map)
  {
    if (map == null) return source;

    for (Map.Entry<String,?> entry : map.entrySet())
    {
      // A null map value throws a NullPointerException here. Entries are applied in iteration
      // order, so later keys also see text inserted by earlier ones.
      source = replaceInStringBuffer(source, entry.getKey(), entry.getValue().toString());
    }
    return source;
  }

  /**
   * Alle Textabschnitte in <code>source</code>, die mit <code>prefix</code> beginnen,
   * werden durch <code>prefix</code> gefolgt von <code>newValue</code> ersetzt.
   * @param source the source.
   * @param prefix the prefix.
   * @param newValue the new value for all source starting with <code>prefix</code>
   */
  public static String replaceInStringPrefixed(String source, String prefix, String newValue)
  {
    // The prefix is quoted so that regex characters in it match literally. ".*" runs to the line
    // end, because '.' does not match line terminators. So each line's prefix and the rest of that
    // line is replaced.
    Pattern pattern = Pattern.compile(Pattern.quote(prefix) + ".*");
    Matcher matcher = pattern.matcher(source);
    StringBuffer buf = new StringBuffer();
    while (matcher.find())
    {
      // quoteReplacement keeps '$' and '\' in the new value from being read as group references.
      matcher.appendReplacement(buf, Matcher.quoteReplacement(prefix + newValue));
    }
    matcher.appendTail(buf);
    return buf.toString();
  }

  /**
   * Ersetzt alle vorkommnisse von old_pattern in source durch new_pattern.
   *
   * @param source
   *   der String, der verändert werden soll
   * @param old_pattern
   *   der Substring, der ersetzt werden soll
   * @param new_pattern
   *   der String, durch das entfernte Substrings ersetzt werden.
   */
  public static String replaceInString(String source, String old_pattern, String new_pattern)
  {
    return de.galbevo.common.StringUtil.replaceInString(source, old_pattern, new_pattern);
  }

  /**
   * Ersetzt alle vorkommnisse von old_pattern in source durch new_pattern.
   *
   * @param source
   *          der String, der verändert werden soll
   * @param old_pattern
   *          der Substring, der ersetzt werden soll
   * @param new_pattern
   *          der String, durch das entfernte Substrings ersetzt werden.
   * @param ignoreCase
   *          true, wenn Groß- oder Kleinschreibung vernachlässigt werden soll.
   */
  public static String replaceInString(
          String source, String old_pattern, String new_pattern, boolean ignoreCase)
  {
    if (!ignoreCase)
    {
      return replaceInString(source, old_pattern, new_pattern);
    }
    // A null source yields "" rather than null, which matches the other helpers here.
    if (source == null)
    {
      return "";
    }
    else if (old_pattern == null)
    {
      return source;
    }
    int iOldPatternLength = old_pattern.length();
    if (iOldPatternLength == 0)
    {
      return source;
    }
    // Both sides are lowercased with a fixed locale, so text and source keep matching indices only
    // while lowercasing does not change length. Locale.ENGLISH avoids locale-specific mappings
    // such as the Turkish dotted i.
    String search = old_pattern.toLowerCase(Locale.ENGLISH);
    String text = source.toLowerCase(Locale.ENGLISH);
    StringBuilder res = new StringBuilder(source.length());
    int fromIndex = 0;
    int index = text.indexOf(search);
    while (index >= 0)
    {
      res.append(source.substring(fromIndex, index));
      // A null new_pattern is appended as the text "null".
      res.append(new_pattern);
      fromIndex = index+iOldPatternLength;
      index = text.indexOf(search, fromIndex);
    }
    res.append(source.substring(fromIndex));
    return res.toString();
  }

  /**
   * Ersetzt Umlaute und &szlig; eines Strings durch entsprechende
   * ASCII-Zeichen. Umlaute werden wie folgt ersetzt:
   *
   * <pre>
   * &Auml; &rarr; Ae
   * &auml; &rarr; ae
   * &Ouml; &rarr; Oe
   * &ouml; &rarr; oe
   * &Uuml; &rarr; Ue
   * &uuml; &rarr; ue
   * &szlig; &rarr; ss
   * </pre>
   *
   * @param s
   *          String, in dem Umlaute ersetzt werden sollen.
   *
   * @return String-Objekt, in dem alle Umlaute ersetzt wurden.
   *
   * @see StringUtil#normalize(java.lang.String)
   */
  public static String removeSpecialChars(String s)
  {
    if (s == null)
    {
      return "";
    }
    int len = s.length();
    if (len == 0)
    {
      return s;
    }
    // This scans first so that a string without umlauts is returned as the same instance, without
    // copying.
    for (int i = 0; i < len; i++)
    {
      char ch = s.charAt(i);
      switch (ch)
      {
        case 'ä':
        case 'ö':
        case 'ü':
        case 'ß':
        case 'Ä':
        case 'Ö':
        case 'Ü':
          return removeSpecialChars(s, i, len);
      }
    }
    return s;
  }

  private static String removeSpecialChars(String s, int start, int len)
  {
    // The extra 16 chars give room for the expansions, since each umlaut grows by one char.
    StringBuilder sb = new StringBuilder(len + 16);
    String subs = s.substring(0, start);
    sb.append(subs);
    for (int i = start; i < len; i++)
    {
      char ch = s.charAt(i);
      switch (ch)
      {
        case 'ä':
          sb.append("ae");
          break;
        case 'ö':
          sb.append("oe");
          break;
        case 'ü':
          sb.append("ue");
          break;
        case 'ß':
          sb.append("ss");
          break;
        case 'Ä':
          sb.append("Ae");
          break;
        case 'Ö':
          sb.append("Oe");
          break;
        case 'Ü':
          sb.append("Ue");
          break;
        default:
          sb.append(ch);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Entfernt alle Zeichen, die sich in
   * <code>illegalChars</code> befinden.
   *
   * @param source
   *          String, aus dem Sonderzeichen entfernt werden sollen.
   * @param illegalChars
   *          String Liste aller Zeichen, die entfernt werden sollen.
   * @return String-Objekt, aus dem alle Sonderzeichen entfernt wurden.
   */
  public static String removeChars(String source, String illegalChars)
  {
    int len = source != null ? source.length() : 0;
    StringBuilder str = new StringBuilder(len);
    for (int i = 0; i < len; i++)
    {
      char ch = source.charAt(i);
      // illegalChars must not be null. A null source yields "".
      if (illegalChars.indexOf(ch) < 0)
      {
        str.append(ch);
      }
    }
    return str.toString();
  }
  
  /**
   * Entfernt alle nachfolgenden Zeichen eines String, die dem
   * <code>charToRemove</code> entsprechen.
   * 
   * @param text
   *          String, aus dem Zeichen entfernt werden sollen.
   * @param charToRemove
   *          Das entsprechende Zeichen, welches entfernt werden soll.
   * @return String aus dem alle nachfolgenden Zeichen entfernt wurden.
   */
  public static String removeTrailingChar(String text, char charToRemove)
  {
    String result = text;
  
    // This walks back from the end and cuts before each matching char until a different one is
    // found. If every char matches, the result is "". A null text throws.
    for (int i = text.length() - 1; i >= 0; i--)
    {
      if (text.charAt(i) != charToRemove)
      {
        break;
      }
      result = text.substring(0, i);
    }
  
    return result;
  }

  /**
   * Entfernt HTML-Tags und Entities aus einem Text
   * 
   * @param text
   *          Text mit HTML-Tags
   * @return Text ohne HTML-Tags
   */
  public static String stripHtml(String text)
  {
    // Tags run from '<' to the next '>', and entities from '&' to the next ';'. An unmatched '&'
    // with a later ';' removes all the text between them.
    String result = text.replaceAll ("\\<[^>]*>|&[^;]*;", "");
    return result;
  }

  /**
   * Escaped<br>
   * < -> &amp;lt;<br>
   * > -> &amp;gt;<br>
   * & -> &amp;amp;<br>
   * " -> &amp;quot;
   *
   * <p>
   * Line-Breaks werden nicht entfernt.
   * </p>
   *
   * @param s unescapetter Text
   *
   * @return escapeter Text
   */
  public static String normalize(String s)
  {
    int len = s != null ? s.length() : 0;
    // Capacity is guessed at 10% above the input length. Escapes grow the text further, but the
    // builder expands as needed. A null input yields "".
    StringBuilder str = new StringBuilder((int)(len*1.1));
    for (int i = 0; i < len; i++)
    {
      char ch = s.charAt(i);
      switch (ch)
      {
        case '<':
          str.append("&lt;");
          break;
        case '>':
          str.append("&gt;");
          break;
        case '&':
          str.append("&amp;");
          break;
        case '"':
          str.append("&quot;");
          break;
        default:
          str.append(ch);
          break;
      }
    }
    return str.toString();
  }

  /**
   * Ersetzt das erste vorkommen von old_pattern in source durch new_pattern.
   *
   * @param source
   *   der String, der verändert werden soll
   * @param old_pattern
   *   der Substring, der ersetzt werden soll
   * @param new_pattern
   *   der String, durch das entfernte Substrings ersetzt werden.
   */
  public static String replaceFirstOccurrenceInString(
    String source, String old_pattern, String new_pattern		                                   
  )
  {
    if (source == null)
    {
      return "";
    }
    else
    {
      if (old_pattern == null || old_pattern.length() == 0)
      {
        return source;
      }
      if (new_pattern == null)
      {
        new_pattern = "";
      }
      int index = source.indexOf(old_pattern);
      if (index >= 0)
      {
        StringBuilder res = new StringBuilder();
        res.append(source.substring(0,index));
        res.append(new_pattern);
        res.append(source.substring(index+old_pattern.length()));
        return res.toString();
      }
      else
      {
        return source;
      }
    }
  }
  
  /**
   * Entfernt alle kommentierten Teile des Strings.
   * XML-Kommentare sind in diesem Zusammenhang Text, der mit &lt;!-- anfängt
   * und am nächsten --&gt;-Vorkommen endet.
   *
   * Sind Kommentare verschachtelt, so werden nur Textteile vor dem
   * ersten Kommentar, sowie Textteile nach dem ersten Kommentar-Ende
   * beibehalten.
   *
   * Kommentare ohne Ende werden am Ende des Strings ignoriert,
   * d.h. die Methode gibt dann nur den Text bis zum komentierten
   * Abschnitts zurück.
   *
   * So wird z.B. aus dem Text 'abc&lt;!--123--&gt; defghi'
   * danach 'abc defghi' bzw. aus 'abcdef &lt;!-- 123456' wird 'abcdef '.
   *
   * @param input
   *          String mit Kommentaren
   * @return String ohne Kommentare
   */
  public static String removeXMLComments(String input)
  {
    int pos = 0;
    StringBuilder result = new StringBuilder();
    while (true)
    {
      int i = input.indexOf("<!--", pos);
      if (i < 0)
      {
        result.append(input.substring(pos, input.length()));
        break;
      }
      else
      {
        result.append(input.substring(pos, i));
        // The search for "-->" starts at i+3, which is one character past the opening "<!--"
        // (because "<!" plus "--" overlaps). So "<!-->" counts as a complete comment. An unclosed
        // comment drops the rest of the input.
        pos = input.indexOf("-->", i+3);
        if (pos < 0)
        {
          break;
        }
        else
        {
          pos = pos + 3;
        }
      }
    }
    return result.toString();
  }
  

  /**
   * Entfernt alle XML-Tags aus einem XML-String.
   * Tags sind Text-Teile, der mit &lt; anfängt und am nächsten &gt;-Vorkommen
   * endet.
   *
   * Schachteltiefen (verschachtelte Tags) werden nicht
   * beruecksichtigt, wodurch immer nur der String von &lt; bis zum naechsten
   * erscheinenden &gt; als Tag angesehen wird.
   *
   * Tags ohne Ende werden am Ende des Strings ignoriert,
   * d.h. die Methode gibt dann nur den Text bis zum Tag-Anfang zurück.
   *
   * So wird z.B. aus dem Text 'abc&lt;123&gt; defghi'
   * danach 'abc defghi' bzw. aus 'abcdef &lt; 123456' wird 'abcdef '.
   *
   * @param input
   *          String zum parsen
   * @return String ohne XML-Tags
   */
  public static String removeTags(String input)
  {
    int pos = 0;
    StringBuilder result = new StringBuilder();
    while (true)
    {
      int i = input.indexOf('<', pos);
      if (i == -1)
      {
        result.append(input.substring(pos, input.length()));
        break;
      }
      else
      {
        result.append(input.substring(pos, i));
        // An unclosed '<' drops everything from it to the end.
        pos = input.indexOf('>', i);
        if (pos == -1)
        {
          break;
        }
        else
        {
          pos = pos + 1;
        }
      }
    }
    return result.toString();
  }

  /**
   * Ersetzt alle Tags durch ein ' '.
   * 
   * @param input Der XML-Code mit XML-Tags
   * 
   * @return XML-Code, in dem die XML-Tags durch Leerzeichen ersetzt wurden
   */
  public static String replaceTagsWithSpaces(String input)
  {
    int pos = 0;
    StringBuilder result = new StringBuilder();
    while (true)
    {
      int i = input.indexOf('<', pos);
      if (i == -1)
      {
        result.append(input.substring(pos, input.length()));
        break;
      }
      else
      {
        // Each tag becomes exactly one space, including an unclosed trailing tag.
        result.append(input.substring(pos, i)).append(" ");
        pos = input.indexOf('>', i);
        if (pos == -1)
        {
          break;
        }
        else
        {
          pos = pos + 1;
        }
      }
    }
    return result.toString();
  }

  /**
   * Komprimiert einen String: Byte-Darstellung des Strings wird
   * gzip-komprimiert, und anschliessend wird dem Ergebnis eine
   * Base64-Kodierung aufgebracht.
   * <p>
   * Die Idee ist, Strings zu speichern, ohne dabei sicherstellen zu muessen,
   * dass eventuelle Sonderzeichen erhalten bleiben.
   *
   * @param input
   *          Zu comprimierender String
   * @return Komprimierter String
   */
  public static String compressString(String input)
  {
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream(input.length()*2);
      OutputStream out = new GZIPOutputStream(bout);
      // The text is always encoded as UTF-8, so uncompressString must decode with the same
      // charset.
      out.write(input.getBytes("UTF-8"));
      out.close();
      return CryptoUtilities.base64Encode(bout.toByteArray());
    }
    catch (Exception ex)
    {
      // On any failure the input is returned unchanged. Callers then cannot tell compressed text
      // from uncompressed text except by the prefix checked in uncompressString.
      return input;
    }
  }
  
  /**
   * Splittet einen String an den Zeichen eines <TT>String</TT>.
   * 
   * @param input den String, der gesplittet werden soll.
   * @param delim die Trennzeichen, an denen gesplittet werden soll. 
   * @return Array von Strings
   */
  public static String[] splitStringToArray(String input, String delim)
  {
    if (input == null)
    {
      return null;
    }
    StringTokenizer st = new StringTokenizer(input, delim);
    // Empty tokens are skipped, because consecutive delimiters count as one. So "a,,b" with ","
    // gives two elements.
    String[] array = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens())
    {
      array[i++] = st.nextToken();
    }
    
    return array;
  }

  /**
   * String-Zusammenführung mit Trennzeichen.
   * 
   * <p>Es wird ein String aus den im Parameter <code>objects</code>
   * enthaltenen Objekten gebildet. Zwischen die einzelnen Objekte wird das
   * Trennzeichen <code>delimiter</code> eingefügt.</p>
   * 
   * <p>Rückgabe ist ein String aus den Objekten aus <code>objects</code>,
   * zwischen die Trennzeichen gesetzt wurden.</p>
   * 
   * @param objects
   *          Die Collection aus Objekten, deren Inhalt als
   *          <code>String</code> zusammengeführt werden sollen.
   * @param delimiter
   *          Trennzeichen, das zwischen die Objekte als String
   *          gefügt wird.
   * @return String aus den Inhalten der <i>objects</i> (dargestellt durch
   *         <code>toString()</code>, getrennt durch Trennzeichen.
   */
  public static String implode(Collection<?> objects,
    String delimiter)
  {
    // A null collection throws. Null elements are appended as "null".
    if (objects.isEmpty())
      return "";
    StringBuilder builder = new StringBuilder();
    Iterator<?> it = objects.iterator();
    builder.append(it.next());
    while (it.hasNext())
    {
      builder.append(delimiter).append(it.next());
    }
      
    return builder.toString();
  }
  
  /**
   * Gegenstueck von {@link StringUtil#compressString(String)}.
   *
   * @param input
   *          gzip-komprimierter String mit Base64-Kodierung.
   * @return Unkomprimierter String
   */
  public static String uncompressString(String input)
  {
    // Base64 of a gzip stream starts with "H4sI", from the gzip magic bytes and deflate method.
    // Any other input is treated as never compressed and returned as is.
    if (input.startsWith("H4sI"))
    {
      try
      {
        byte[] ba = CryptoUtilities.base64Decode(input);
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(ba));
        ByteArrayOutputStream bout = new ByteArrayOutputStream(ba.length*2);
        byte[] buffer = new byte[128];

        do
        {
          int i = in.read(buffer, 0, buffer.length);
          if (i == -1) break;
          bout.write(buffer, 0, i);
        }
        while (true);
        return new String(bout.toByteArray(), "UTF-8");
      }
      catch (Exception ex)
      {
        // Corrupt data falls back to returning the input string unchanged.
        return input;
      }
    }
    else
    {
      return input;
    }
  }
  
  final static char[] LETTERS = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
  
  /**
   * <p>Konvertiert einen numerischen Wert auf eine alphabetische Notation:</p>
   * {@code
   * 1 => a
   * 26 => z
   * 27 => aa
   * 28 => ab
   * ...
   * 52 => az
   * }
   * 
   * @param value Der zu konvertierende numerische Wert.
   * @return Der Buchstabenkode.
   */
  public static String numberToLetterCode (int value)
  {
    StringBuilder result = new StringBuilder();
    
    // This is bijective base 26, with no zero digit. Each step subtracts one after dividing. For
    // 28: 27 gives 'b' (27%26=1), then 27/26-1=0 gives 'a', so the result is "ab". Values of 0 or
    // below yield "".
    for (value--; value>=0; value = value/LETTERS.length - 1) 
    {
      // When the remaining value fits in one letter it becomes the leading letter, and the loop
      // stops. Without this the next step would divide again and drop it.
      if (value < LETTERS.length)
      {
        result.insert(0, LETTERS[value]);
        break;
      }
      result.insert(0, LETTERS[value%LETTERS.length]);
    }
    return result.toString();
  }

  /**
   * Den ersten Wert eines definierten Distinguished Name (dnString)
   * Bsp.: CN=Sample,OU=Dev,O=SampleOrg,L=Town -> Sample
   * @param dnString - Ein zusammengesetzter Distinguished Name String.
   * @return Der erste angegebene Wert aus dem Distinguished Name
   */
  public static String getFirstDNValue(String dnString)
  {
    // This assumes the first '=' comes before the first ','. If there is no ',', the value runs to
    // the end of the string.
    int end = dnString.indexOf(',');
    return dnString.substring(dnString.indexOf('=')+1, end < 0 ? dnString.length() : end);
  }

  /**
   * Bereitet Strings mit Zeilenumbrüchen für die interne Verwendung in Webediting auf.
   *
   * @param error
   *          Der Fehlertext
   * @param lineBreakChar
   *          Das Zeichen, das stattdessen den Zeilenumbruch darstellt
   * @return Der aufbereitete String mit Escapes
   */
  public static String webeditReplace(String error, char lineBreakChar)
  {
    // Both CR and LF become the marker, so "\r\n" turns into two marker characters. Double quotes
    // are then backslash-escaped.
    return replaceInString(error.replace('\n', lineBreakChar).replace('\r', lineBreakChar), "\"", "\\\"");
  }
  
  /**
   * Gibt einen lesbaren String eines Zeitintervalls zurück.
   * 
   * @param millis Das Zeitintervall in Millisekunden.
   * @return Ein <code>String</code> der Form [-]H:MM:SS.mmm
   */
  public static String getDurationString(long millis)
  {
    // Negative durations recurse once on the magnitude and get a leading minus. Long.MIN_VALUE
    // stays negative when negated, so it must not be passed here.
    if (millis < 0L) return '-' + getDurationString(-millis);
    if (millis < 1000L) return "0:00:00." + longToString3(millis);
    if (millis < 60000L) return "0:00:" + longToString2(millis/1000L) + '.' + longToString3(millis%1000L);
    if (millis < 3600000L)
    {
      long seconds = millis/1000L;
      return "0:" + longToString2(seconds/60L) + ':' + longToString2(seconds%60L) + '.' + longToString3(millis%1000L);
    }
    long seconds = millis/1000L;
    long minutes = seconds/60L;
    // Hours are not padded or wrapped, so 90061001 ms gives "25:01:01.001".
    return (minutes/60L) + ":" + longToString2(minutes%60L) + ':' + longToString2(seconds%60L) + '.' + longToString3(millis%1000L);
  }
  
  private static String longToString2 (long value)
  {
    // This reduces any value of 100 or more to its last two digits, so 123 prints as "23". Callers
    // only pass values below 60.
    while (value >= 10L) 
    {
      if (value < 100L) return Long.toString(value);
      value %= 100L;
    }
    return "0" + value;
  }
  
  private static String longToString3 (long value)
  {
    // Pads to three digits: 7 gives "007", 42 gives "042", 999 gives "999".
    return value < 10L ? "00" + value : value < 100L ? '0' + String.valueOf(value) : Long.toString(value);
  }


  /**
   * Finds the index of the first occurrence of the given string within the given string at or
   * after the given index. If null is given for any of the given strings, -1 is returned.
   * If the given offset is larger than the length of the first given string,
   * -1 is returned, or the length of the first string if the second given string is empty.
   * Otherwise, if the second given string is empty, the value of the given offset is returned.
   *
   * @param source
   *        the source string to be searched
   * @param pattern
   *        the pattern to search for
   * @param offset
   *        the offset to start searching
   *
   * @return the index of the first occurrence of the second given string
   */
  public static int indexOf(CharSequence source, CharSequence pattern, int offset)
  {
    if (source == null || pattern == null)
    {
      return -1;
    }

    // An offset past the end matches only an empty pattern, which is reported at source.length().
    if (offset > source.length())
    {
      // A negative offset is clamped to 0 below, after this check.
      return pattern.length() == 0 ? source.length() : -1;
    }

    if (offset < 0)
    {
      offset = 0;
    }

    if (pattern.length() == 0)
    {
      return offset;
    }

    final char first = pattern.charAt(0);
    // The last index where the pattern can still fit entirely. If the pattern is longer than the
    // source, this is negative and the loop never runs.
    final int max = (source.length() - pattern.length());

    // The labelled loop lets the inner first-character scan end the whole search once i passes
    // max.
    i:
    for (int i = offset; i <= max; i++)
    {
      /* Look for first character. */
      while (source.charAt(i) != first)
      {
        i++;
        if (i > max)
        {
          break i;
        }
      }

      /* Found first character, now look at the rest of pattern. */
      if (i <= max)
      {
        int j = i + 1;
        int end = j + pattern.length() - 1;
        // This compares pattern characters 1..n-1 against the source. j ends equal to end only if
        // every character matched.
        for (int k = 1; j < end && source.charAt(j) == pattern.charAt(k); j++, k++)
        {
            /* Empty loop body. */
        }

        if (j == end)
        {
          /* Found whole string. */
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Returns the object's string value or the given null value, if object is <code>null</code>.
   *
   * @param object
   *        object who's string value is to be returned.
   * @param nullValue
   *        the string value for a <code>null</code> object.
   *
   * @return the object's string value or the given null value.
   */
  public static String valueOf(Object object, String nullValue)
  {
    return object == null ? nullValue : String.valueOf(object);
  }

  /**
   * Returns the object's string or the empty string, if object is <code>null</code>.
   *
   * @param object
   *        object who's string value is to be returned.
   *
   * @return the object's string value of the empty string, if object is <code>null</code>
   */
  public static String valueOf(Object object)
  {
    return valueOf(object, "");
  }

  /**
   * Counts the occurences of a given character in a string.
   * @param string
   *          the string.
   * @param c
   *          the char to be counted.
   * @return the number of occurrences.
   */
  public static int countChar(String string, char c)
  {
    int count = 0;
    for (int i = 0; i < string.length(); i++)
    {
      if (string.charAt(i) != c)
      {
        continue;
      }
      count++;
    }
    return count;
  }

  /**
   * Replaces all characters that occur in <code>oldChars</code> with the
   * character at the same index position in <code>newChars</code>.
   * When there is no character in <code>newChars</code> at the index position,
   * the character will be deleted.
   * <p>As and example: <pre>{@code StringUtil.replaceAll("Hello World!", new char[]{'o','l','!'}, new char[]{'0'});
   * // "He0 W0rd"}</pre>
   *
   * @param source the string in which replacements are to be made
   * @param oldChars the array of chars to be replaced
   * @param newChars the array of chars with the replacement for each character in <code>oldChars</code>
   * @return the new String with the replaced chars
   */
  public static String replaceAll(String source, final char[] oldChars, char[] newChars)
  {
    // A null source throws below, unless oldChars is null.
    if (oldChars == null) return source;
    if (newChars == null) newChars = new char[0];

    final StringBuilder builder = new StringBuilder(source.length());

    for (int position = 0; position < source.length(); position++)
    {
      char current = source.charAt(position);

      for (int iMapping = 0; iMapping < oldChars.length; iMapping++)
      {
        // Only the first matching index in oldChars applies, so duplicates later in the array are
        // ignored.
        if (current == oldChars[iMapping]) // found
        {
          // when the index position is larger than what is available in newChars
          // the character will be deleted
          current = iMapping >= newChars.length ? '\0' : newChars[iMapping];
          break;
        }
      }

      // '\0' serves as the delete marker, so a NUL in the source, or one mapped to from newChars,
      // is also dropped.
      if (current != '\0') builder.append(current);
    }

    return builder.toString();
  }

  /**
   * Replaces all characters that occur in <code>oldChars</code> with the
   * corresponding string at the same index position in <code>newStrings</code>.
   * When there is no string at the index position in <code>newStrings</code>,
   * the character will be deleted.
   * <p>As and example: <pre>{@code StringUtil.replaceAll("Hello World!", new char[]{'o','l','!'}, new String[]{"0"});
   * // "He0 W0rd"}</pre>
   *
   * @param source the string in which replacements are to be made
   * @param oldChars the array of chars to be replaced
   * @param newStrings the array of strings with the replacement for each character in <code>oldChars</code>
   * @return the new String with the replaced chars
   */
  public static String replaceAll(String source, final char[] oldChars, String[] newStrings)
  {
    if (oldChars == null) return source;
    if (newStrings == null) newStrings = new String[0];

    final StringBuilder builder = new StringBuilder(source.length());

    for (int position = 0; position < source.length(); position++)
    {
      char current = source.charAt(position);
      String append = String.valueOf(current);

      for (int iMapping = 0; iMapping < oldChars.length; iMapping++)
      {
        if (current == oldChars[iMapping]) // found
        {
          // when the index position is larger than what is available in newStrings
          // the character will be deleted
          append = iMapping >= newStrings.length ? null : newStrings[iMapping];
          break;
        }
      }

      if (append != null) builder.append(append);
    }

    return builder.toString();
  }

  /**
   * Returns the first non-<code>null</code> String of the given ones.
   * @param strings the strings.
   * @return the first non-null String or <code>null</code> when there is none. 
   */
  public static String firstOf(String... strings)
  {
    // A null array, as opposed to null elements, throws.
    for (String string : strings)
    {
      if (string != null)
        return string;
    }
    
    return null;
  }

  private static int parsePositiveIntFromHexString(String s, int offset, int length) throws NumberFormatException
  {
    int val = 0;

    // length is the end index, not a count. Each hex digit shifts the value four bits left. For
    // "#FF8000" with 1..7, the result is 0xFF8000. More than eight digits overflow int.
    for (int i = offset; i < length; i++)
    {
      char c = s.charAt(i);
      val <<= 4;

      switch (c)
      {
        case '0':
          break;

        case '1':
          val |= 1;
          break;

        case '2':
          val |= 2;
          break;

        case '3':
          val |= 3;
          break;

        case '4':
          val |= 4;
          break;

        case '5':
          val |= 5;
          break;

        case '6':
          val |= 6;
          break;

        case '7':
          val |= 7;
          break;

        case '8':
          val |= 8;
          break;

        case '9':
          val |= 9;
          break;

        case 'A':
        case 'a':
          val |= 0xa;
          break;

        case 'B':
        case 'b':
          val |= 0xb;
          break;

        case 'C':
        case 'c':
          val |= 0xc;
          break;

        case 'D':
        case 'd':
          val |= 0xd;
          break;

        case 'E':
        case 'e':
          val |= 0xe;
          break;

        case 'F':
        case 'f':
          val |= 0xf;
          break;

        default:
          throw new NumberFormatException(s.substring(offset, length));
      }
    }

    return val;
  }

  /**
   * Convert a <code>Color</code> into its '#RRGGBB' representation as hexadecimal
   * RGB-value.
   *
   * @param c
   *          <code>Color</code> to be converted.
   * @return String the hexadecimal RGB representation of the color.
   */
  public static String color2string(Color c)
  {
    StringBuilder sb = new StringBuilder(7);
    sb.append('#');

    int red = c.getRed();
    // Components are padded to two hex digits, so red 10 gives "0a". Letters come out lowercase.
    if (red < 0x10)
    {
      sb.append('0');
    }

    sb.append(Integer.toHexString(red));

    int green = c.getGreen();
    if (green < 0x10)
    {
      sb.append('0');
    }

    sb.append(Integer.toHexString(green));

    int blue = c.getBlue();
    if (blue < 0x10)
    {
      sb.append('0');
    }

    sb.append(Integer.toHexString(blue));

    return sb.toString();
  }

  /**
   * Constructs a <code>Color</code> from a '#RRGGBB' representation hexadecimal
   * RGB-value.
   *
   * @param s
   *          String to be converted.
   * @return <code>Color</code> created from the input String.
   * @exception NumberFormatException
   *            when the given String is not a valid RGB-String.
   */
  public static Color string2color(String s)
  {
    if (s.length() != 7)
    {
      throw new NumberFormatException("invalid color '" + s + '\'');
    }

    // Only the RGB bits are set, so the Color is opaque. The leading '#' itself is never checked.
    return new Color(parsePositiveIntFromHexString(s, 1, 7));
  }

  /**
   * Die Windows-typischen Zeilenenden "\r\n" bzw. "\r" wird durch
   * das Linux-typische Zeilenende "\n" ersetzt. 
   * 
   * @param text Beliebiger Text, encoded oder decoded
   * 
   * @return Den Text mit erzwungenen "\n"-Zeilenenden
   */
  public static String replaceEOLWithLF(final String text)
  {
    // CRLF is listed before CR, so "\r\n" becomes one "\n" rather than two.
    if (text != null) return text.replaceAll("(\r\n|\r|\n)", "\n");

    return null;
  }
  
  /**
   * Fuegt Umbrueche nach einer definierten Zeichenanzahl in den Text ein.
   * 
   * @param text
   *          Text
   * @param maxWidth
   *          Zeichenanzahl nach der der Umbruch eingefuegt werden soll
   * @return Text, in den Umbrueche nach einer definierten Zeichenanzahl eingefuegt wurden
   */
  public static String addLineSeparatorAt(String text, int maxWidth)
  {
    final StringBuilder result = new StringBuilder();

    String calctext;
    // Each pass cuts maxWidth chars and adds '\n', but none follows the final chunk. A maxWidth of
    // 0 or below loops endlessly or throws.
    for (calctext = text; calctext.length() > maxWidth; calctext = calctext.substring(maxWidth, calctext.length()))
    {
      result.append(calctext.substring(0, maxWidth)).append('\n');
    }
    
    if (calctext.length() > 0)
      result.append(calctext);
    
    // Short text is returned as the same instance, and "" is returned for "".
    return result.length() == 0 ? calctext :  result.toString();
  }
  
  /**
   * Überprueft, ob der String empty ist oder nur aus Leer- und Steuerzeichen besteht.
   *
   * @param string ein String.
   * @return true, wenn der String leer ist, false wenn nicht.
   */
  public static boolean isEmptyOrSpaces(final String string)
  {
    return isEmptyOrSpaces((CharSequence) string);
  }

  /**
   * Überprueft, ob die Zeichenfolge empty ist oder nur aus Leer- und Steuerzeichen besteht.
   *
   * @param sequence eine Zeichenfolge.
   * @return true, wenn die Zeichenfolge leer ist, false wenn nicht.
   */
  public static boolean isEmptyOrSpaces(final CharSequence sequence)
  {
    if (isEmpty(sequence))
    {
      return true;
    }

    for (int i = 0; i < sequence.length(); i++)
    {
      // Every char up to and including ' ' counts as space or a control character. This covers
      // tab, CR and LF, but not Unicode spaces above U+0020.
      if (sequence.charAt(i) > ' ')
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks whether the given CharSequence is null or empty.
   *
   * @param cs a char sequence.
   * @return true when <code>cs</code> is <code>null</code> or empty; false otherwise.
   */
  public static boolean isEmpty(final CharSequence cs)
  {
    return cs == null || cs.length() == 0;
  }

  /**
   * Converts a string to camel case:
   * <table>
   *   <tr><td><code>camel case</code></td><td>-></td><td><code>CamelCase</code></td></tr>
   *   <tr><td><code>camel_CASE</code></td><td>-></td><td><code>CamelCase</code></td></tr>
   *   <tr><td><code>camel_23_case</code></td><td>-></td><td><code>CamelCase</code></td></tr>
   * </table>
   *
   * @param string a string.
   * @return the camel cased string.
   */
  public static String toCamelCase(final String string)
  {
    final StringBuilder sb = new StringBuilder();
    boolean nextCharUppercase = true;
    for (int i = 0; i < string.length(); i++) {
      final char currentChar = string.charAt(i);
      // Any non-letter, including digits, is dropped and capitalises the next letter. So
      // "camel_23_case" becomes "CamelCase".
      if (!Character.isAlphabetic(currentChar)) {
        nextCharUppercase = true;
        continue;
      }

      if (nextCharUppercase) {
        nextCharUppercase = false;
        sb.append(Character.toUpperCase(currentChar));
        continue;
      }

      sb.append(Character.toLowerCase(currentChar));
    }

    return sb.toString();
  }
}
