/*
 * Lucene analyzer that picks per field: registered keyword fields are kept as one untokenized
 * term, every other field goes through the standard analyzer with an empty stop-word set, so words
 * like "the" stay searchable. Keyword fields are kept in a concurrent set, so they can be added
 * while analysis runs on other threads.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.util.ConcurrentHashSet;

import java.io.Reader;
import java.util.Collections;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public final class FSAnalyzer extends Analyzer {

  /**
   * Version passed to the standard analyzer; other code can read it to stay on the same Lucene
   * behaviour.
   */
  public static final Version LUCENE_VERSION = Version.LUCENE_34;

  private final Analyzer _noStopwordRemovalAnalyzer;

  private final Analyzer _keywordAnalyzer;

  private final Set<String> _keywordFields;

  /** keyword fields stay untokenized, all other fields are analyzed without stop word removal */
  FSAnalyzer() {
    this(new KeywordAnalyzer(), new StandardAnalyzer(LUCENE_VERSION, Collections.<String>emptySet()));
  }

  private FSAnalyzer(final Analyzer keywordAnalyzer, final Analyzer noStopwordRemovalAnalyzer) {
    _keywordAnalyzer = keywordAnalyzer;
    _keywordFields = new ConcurrentHashSet<>();
    _noStopwordRemovalAnalyzer = noStopwordRemovalAnalyzer;
  }

  /**
   * A field only takes keyword treatment for text analyzed after it is registered.
   */
  public void addKeywordField(String fieldName) {
    _keywordFields.add(fieldName);
  }

  @Override
  public TokenStream tokenStream(String fieldName, Reader reader) {
    return (getAnalyzer(fieldName)).tokenStream(fieldName, reader);
  }

  private Analyzer getAnalyzer(String fieldName) {
    if (_keywordFields.contains(fieldName)) {
      return _keywordAnalyzer;
    }
    return _noStopwordRemovalAnalyzer;
  }

}
