/*
 * Maintains a project's two Lucene search indexes, DATA for all ID providers and MEDIA for media
 * content, and turns store elements into index documents. The constructor fixes the DATA indexer
 * chain and the analyzer's keyword fields, and init must run next: it builds the MEDIA chain from
 * the project languages and opens both indexes. index looks up the index and chain for a type, and
 * each chain computes a document key, loads the stored document for it, fills a fresh one and adds
 * it. Index version and indexing state are kept as project properties, so other components can
 * decide whether a full reindex is needed.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SearchIndexAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.SearchManager.IndexingState;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.search.IndexException;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.IndexingNotNecessaryException;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.MutableLuceneIndex;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.indexer.DataIndexer;
import de.galbevo.firstspirit.server.search.indexer.DataProviderIndexer;
import de.galbevo.firstspirit.server.search.indexer.ElementIndexer;
import de.galbevo.firstspirit.server.search.indexer.FormatTemplateIndexer;
import de.galbevo.firstspirit.server.search.indexer.IDProviderIndexer;
import de.galbevo.firstspirit.server.search.indexer.MediaContentIndexer;
import de.galbevo.firstspirit.server.search.indexer.MediaIndexer;
import de.galbevo.firstspirit.server.search.indexer.MetaDataIndexer;
import de.galbevo.firstspirit.server.search.indexer.PageFolderIndexer;
import de.galbevo.firstspirit.server.search.indexer.PageIndexer;
import de.galbevo.firstspirit.server.search.indexer.PageRefIndexer;
import de.galbevo.firstspirit.server.search.indexer.QueryIndexer;
import de.galbevo.firstspirit.server.search.indexer.ScriptIndexer;
import de.galbevo.firstspirit.server.search.indexer.SectionIndexer;
import de.galbevo.firstspirit.server.search.indexer.SummarizeIndexer;
import de.galbevo.firstspirit.server.search.indexer.TemplateIndexer;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NoLockFactory;

import static de.galbevo.common.base.Logging.isDebugEnabled;
import static de.galbevo.common.base.Logging.isTraceEnabled;
import static de.galbevo.common.base.Logging.logDebug;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logTrace;
import static de.galbevo.common.base.Logging.logWarning;

public class StoreSourceIndex
{
  private static final Class<StoreSourceIndex> LOGGER = StoreSourceIndex.class;

  /**
   * Default key generation function.
   * Computation can fail depending on the type of {@code IDProvider}!
   */
  public static final UnaryFunction<String, IDProvider> DEFAULT_KEY_FUNCTION = new UnaryFunction<String, IDProvider>()
  {
    @Override
    public String invoke(IDProvider element)
    {
      if (element instanceof Dataset)
      {
        final Dataset dataset = (Dataset) element;
        final Entity entity = dataset.getEntity();
        final String orSchemaName = entity.getSession().getSchema().getName();
        final Identifier identifier = entity.getIdentifier();
        // A temporal identifier carries its own numeric id, giving e.g. schema name "s" and id 42
        // the key "s#42", whatever the server property says.
        if (identifier instanceof TemporalIdentifier)
        {
          final long entityId = ((TemporalIdentifier) identifier).getId();
          return orSchemaName + '#' + entityId;
        }
        else
        {
          final ServerManager serverManager = ((DatasetImpl) dataset).getConnection().getManager(ServerManager.class);
          // The server property picks the key format. When it is off, the key is the schema name
          // plus the first key value. When it is on, the key also carries the schema UID and the
          // table name, so rows with equal ids in different tables get distinct keys.
          if (!serverManager.getBooleanProperty("indexing.extendedDatasetKeys"))
          {
            final Object id = entity.getKeyValue().getValue(0);
            return orSchemaName + '#' + id;
          }
          else
          {
            final Object id = identifier.getValue(0);
            final TableTemplate tableTemplate = dataset.getTableTemplate();
            final String schemaUid = tableTemplate.getSchema().getUid();
            final String tableName = tableTemplate.getEntityType().getName();
            return schemaUid + '#' + tableName + '#' + id;
          }
        }
      }
      return Long.toString(element.getId());
    }
  };

  /**
   * Sorts hits by the long field changeDateLatest with reverse set, so the most recently changed
   * documents come first.
   */
  public static final Sort SORT_CHANGE_DATE = new Sort(new SortField("changeDateLatest", SortField.LONG, true));

  private static final String INDEX_STATE = "SearchIndexState";
  private static final String INDEX_VERSION = "SearchIndexVersion";

  private static final int VERSION_UNKNOWN = 0; // old project, with no search index
  private static final int VERSION_HISTORY = 1;
  private static final int VERSION_V5 = 6;
  /**
   * Any stored index version below this threshold makes shouldReindex return true, so versions 0
   * to 5 force a rebuild while 6 and 7 do not.
   */
  private static final int REXINDEX_VERSION = 6;
  public static final int VERSION_CONTENT_ALL_FIX = 7;
  public static final int VERSION_CURRENT = VERSION_CONTENT_ALL_FIX;

  public enum IndexType {
    DATA,
    MEDIA
  }

  private final FSAnalyzer _analyzer;
  private final Map<IndexType, MutableLuceneIndex> _index;
  /**
   * One aggregating chain per index type. DATA is filled by the constructor, MEDIA only by init,
   * because the media chain depends on the project languages.
   */
  private final Map<IndexType, AggregatingIndexer<? extends IDProvider>> _indexers = new EnumMap<IndexType, AggregatingIndexer<? extends IDProvider>>(IndexType.class);
  private SearchEnvironment _env;
  /**
   * Holds an in-memory state other than INDEXED or NOT_INDEXED. It is never written to the
   * project, and getState prefers it while it is set.
   */
  private IndexingState _tempState;

  /**
   * The order of this list is the order in which the indexers add fields to the same document for
   * each element. All of them share the one key from DEFAULT_KEY_FUNCTION, so each element yields
   * a single DATA document.
   */
  public StoreSourceIndex()
  {
    final Collection<ElementIndexer<? extends StoreElement>> indexers = new LinkedList<ElementIndexer<? extends StoreElement>>();
    indexers.add(IDProviderIndexer.create(IDProvider.class));
    indexers.add(new DataProviderIndexer());
    indexers.add(new FormatTemplateIndexer());
    indexers.add(new SectionIndexer());
    indexers.add(new PageIndexer());
    indexers.add(new PageFolderIndexer());
    indexers.add(new PageRefIndexer());
    indexers.add(new MediaIndexer());
    indexers.add(new MetaDataIndexer());
    indexers.add(new ScriptIndexer());
    indexers.add(new TemplateIndexer());
    indexers.add(new QueryIndexer());
    indexers.add(new SummarizeIndexer());
    final AggregatingElementIndexer aggregatingElementIndexer = new AggregatingElementIndexer(DEFAULT_KEY_FUNCTION, indexers.toArray(new ElementIndexer[indexers.size()]));
    final AggregatingIndexer<IDProvider> aggregatingIndexer = new AggregatingIndexer<IDProvider>(IDProvider.class, aggregatingElementIndexer);
    _indexers.put(IndexType.DATA, aggregatingIndexer);
    _index = new EnumMap<IndexType, MutableLuceneIndex>(IndexType.class);
    _analyzer = new FSAnalyzer();

    // custom analyzer
    _analyzer.addKeywordField("nid");
    _analyzer.addKeywordField(IndexFields.NODE_TYPE);
    _analyzer.addKeywordField("parentId");
    _analyzer.addKeywordField("revision");
    _analyzer.addKeywordField(IndexFields.STORE);
    _analyzer.addKeywordField("templateId");
    _analyzer.addKeywordField("templateType");
    _analyzer.addKeywordField(IndexFields.UID);
  }

  /**
   * Must be called before any other method that touches the environment or the indexes, since _env
   * and the index map are empty until then.
   */
  public void init(final SearchEnvironment environment) throws IOException
  {
    _env = environment;

    final List<Language> languages = _env.getProject().getLanguages();
    final List<AggregatingElementIndexer> indexers = new ArrayList<AggregatingElementIndexer>(languages.size() + 1);
    // The null-language indexer covers the language-independent part. Each project language then
    // adds its own chain, so a project with two languages has three documents per
    // language-dependent media.
    indexers.add(createMediaContentIndexer(null));
    for (final Language language : languages)
    {
      indexers.add(createMediaContentIndexer(language));
    }
    final AggregatingIndexer<Media> aggregatingIndexer = new AggregatingIndexer<Media>(Media.class, indexers.toArray(new AggregatingElementIndexer[indexers.size()]));
    _indexers.put(IndexType.MEDIA, aggregatingIndexer);

    // The indexes are opened only after both chains exist, so indexing can start as soon as init
    // returns.
    loadLuceneIndex(_env.getProjectId());
  }

  public void close()
  {
    unloadLuceneIndex();
  }

  /**
   * Converts the numeric id the same way DEFAULT_KEY_FUNCTION and MediaIdFunction do for plain
   * elements, so the resulting key matches the stored document id.
   */
  public void delete(final IndexType type, final long id)
  {
    delete(type, String.valueOf(id));
  }

  /**
   * Takes a prebuilt key because dataset keys are not plain numbers. Callers must build it with
   * DEFAULT_KEY_FUNCTION's format.
   */
  public void deleteDataset(final String documentKey)
  {
    delete(IndexType.DATA, documentKey);
  }

  /**
   * Only IOException is caught and logged, so a failed delete leaves the index unchanged without
   * stopping the caller.
   */
  private void delete(final IndexType type, final String documentKey)
  {
    final LuceneIndex index = getLuceneIndex(type);

    try
    {
      if (isTraceEnabled(LOGGER))
      {
        logTrace("deleting " + type + " id=" + documentKey + "), project=" + _env.getProjectId() + " ...", LOGGER);
      }
      index.delete(documentKey);
    }
    catch (IOException e)
    {
      logWarning("couldn't remove object: " + documentKey, e, LOGGER);
    }
  }

  /**
   * Never throws for indexing problems. A type mismatch is ignored silently, an IndexException is
   * logged only at debug level, an IllegalArgumentException is logged with its message only, and
   * any other RuntimeException is logged with its stack trace.
   */
  public void index(final IndexType type, final IDProvider element)
  {
    try
    {
      final LuceneIndex index = getLuceneIndex(type);
      final DocumentProvider documentProvider = new DocumentProvider(index);

      indexDocument(type, element, documentProvider);
    }
    catch (IndexingNotNecessaryException e)
    {
      // do nothing.
    }
    catch (IndexException e)
    {
      if (isDebugEnabled(LOGGER))
      {
        logDebug("document (" + StoreSourceIndex.debugString(element) + ") not indexed: " + e, LOGGER);
      }
    }
    catch (IllegalArgumentException e)
    {
      logWarning("couldn't index object (" + StoreSourceIndex.debugString(element) + "): " + e, LOGGER);
    }
    catch (RuntimeException e)
    {
      logWarning("couldn't index object (" + StoreSourceIndex.debugString(element) + ')', e, LOGGER);
    }
  }

  /**
   * Collects term suggestions from every loaded index into one set. Before init the map is empty
   * and the result is empty.
   */
  public Collection<Pair<String, Integer>> suggest(final String word, final String field, final String lang)
  {
    final Collection<Pair<String, Integer>> suggestions = new HashSet<Pair<String, Integer>>();
    for (final MutableLuceneIndex index : _index.values())
    {
      suggestions.addAll(index.terms(word, field, lang));
    }
    return suggestions;
  }

  /**
   * Returns null for a type whose index has not been loaded, which is every type before init.
   */
  public LuceneIndex getLuceneIndex(final IndexType type)
  {
    return _index.get(type);
  }

  public FSAnalyzer getAnalyzer()
  {
    return _analyzer;
  }

  /**
   * An in-memory transient state wins over the persisted one. Otherwise the value comes from the
   * project property, which is null if it was never set.
   */
  public IndexingState getState()
  {
    if (_tempState != null)
    {
      return _tempState;
    }
    return (IndexingState) _env.getProject().getProperty(INDEX_STATE);
  }

  /**
   * Each index is closed on its own, and a failure is logged so that the remaining indexes still
   * get closed.
   */
  private void unloadLuceneIndex()
  {
    for (final MutableLuceneIndex index : _index.values())
    {
      try
      {
        index.close();
      }
      catch (IOException e)
      {
        logError("couldn't close search index!", e, LOGGER);
      }
    }

    if (isDebugEnabled(LOGGER))
    {
      logDebug("index for project " + _env.getProjectId() + " unloaded.", LOGGER);
    }
  }

  /**
   * Only the DATA directory is checked. If it does not exist yet, the project is marked with the
   * current version, so a freshly created index is not reported as needing a reindex.
   */
  private void loadLuceneIndex(final long projectId) throws IOException
  {
    final File indexPath = getIndexPath(_env.getProject().getId(), IndexType.DATA);
    if (!indexPath.exists())
    {
      // indexes created in this version always have latest version
      setProjectProperty(INDEX_VERSION, VERSION_CURRENT);
    }

    // Opens one index per enum constant, so DATA and MEDIA are both present after this loop, or an
    // IOException ends init.
    for (IndexType type : IndexType.values())
    {
      _index.put(type, createLuceneIndex(projectId, type));
      if (isDebugEnabled(LOGGER))
      {
        logDebug(type + " index for project " + projectId + " loaded.", LOGGER);
      }
    }
  }

  /**
   * Opens the index directory and retries once when that fails. If the directory is missing, the
   * original error is rethrown. Otherwise the broken directory is moved aside and a new index is
   * opened at the original path.
   */
  private MutableLuceneIndex createLuceneIndex(final long projectId, final IndexType type) throws IOException
  {
    final File indexPath = getIndexPath(projectId, type);
    try
    {
      return new MutableLuceneIndex(getIndexDirectory(indexPath), _analyzer, _env.getManagerProvider());
    }
    catch (IOException e)
    {
      if (!indexPath.exists())
      {
        throw e;
      }
      // The backup name appends the current millisecond time in base 36, e.g. DATA becomes
      // DATA.<time>, so repeated failures produce distinct backups next to the index.
      final File backupPath = new File(indexPath.getParentFile(), indexPath.getName() + '.' + Long.toString(System.currentTimeMillis(), 36));
      logError("couldn't open search index for project " + projectId + ", rename '" + indexPath + "' to '" + backupPath.getName() + "' and try again...", LOGGER);
      // The retry is not guarded, so an IOException from the second attempt propagates to init.
      if (indexPath.renameTo(backupPath))
      {
        return new MutableLuceneIndex(getIndexDirectory(indexPath), _analyzer, _env.getManagerProvider());
      }
      else
      {
        logError("renaming broken search index directory '" + indexPath + "' failed!", LOGGER);
        throw e;
      }
    }
  }

  /**
   * Opens the directory with Lucene's NoLockFactory, so no Lucene lock files are created for it.
   */
  private FSDirectory getIndexDirectory(final File indexPath) throws IOException
  {
    return FSDirectory.open(indexPath, NoLockFactory.getNoLockFactory());
  }

  /**
   * The subdirectory name is the enum constant name, i.e. DATA or MEDIA, below the project's index
   * directory from the SearchManager.
   */
  private File getIndexPath(final long projectId, final IndexType type)
  {
    final SearchManager searchManager = _env.getManagerProvider().getManager(SearchManager.class);
    return new File(searchManager.getIndexDir(projectId), type.toString());
  }

  /**
   * Only INDEXED and NOT_INDEXED are persisted, and persisting them clears any transient state.
   * All other states live only in _tempState and are lost when this object goes away.
   */
  public void setState(final IndexingState state)
  {
    if (state == IndexingState.INDEXED || state == IndexingState.NOT_INDEXED)
    {
      setProjectProperty(INDEX_STATE, state);
      _tempState = null;
    }
    else
    {
      _tempState = state;
    }
  }

  private void setProjectProperty(final String name, final Object value)
  {
    final ProjectManager projectManager = _env.getManagerProvider().getManager(ProjectManager.class);
    projectManager.setProperty(_env.getProjectId(), -1, name, value);
  }

  /**
   * A missing version property counts as VERSION_UNKNOWN (0), so projects that never stored a
   * version are always reindexed.
   */
  boolean shouldReindex()
  {
    final int version = getIndexVersion();
    return version < REXINDEX_VERSION;
  }

  int getIndexVersion()
  {
    final Integer version = (Integer) _env.getProject().getProperty(INDEX_VERSION);
    return version != null ? version : VERSION_UNKNOWN;
  }

  /**
   * Stamps the project with the current version before notifying the environment, so a later
   * shouldReindex returns false.
   */
  public void finished()
  {
    setProjectProperty(INDEX_VERSION, VERSION_CURRENT);
    _env.finished();
  }

  /**
   * Builds a log label that includes the project id. If reading the project throws
   * IllegalStateException, it falls back to a label without the project.
   */
  private static String debugString(final IDProvider element)
  {
    try
    {
      if (element instanceof Dataset)
      {
        final KeyValue keyValue = ((Dataset) element).getEntity().getKeyValue();
        return "prj=" + element.getProject().getId() + '/' + element.getId() + '@' + keyValue.debugString();
      }
      return "prj=" + element.getProject().getId() + '/' + element.getElementType() + '[' + element.getId() + ']';
    }
    catch (IllegalStateException e)
    {
      // The fallback checks keyValue for null and prints "?" instead.
      if (element instanceof Dataset)
      {
        final KeyValue keyValue = ((Dataset) element).getEntity().getKeyValue();
        return element.getId() + "@" + (keyValue != null ? keyValue.debugString() : "?");
      }
      return element.getElementType() + '[' + element.getId() + "] - " + e;
    }
  }

  /**
   * Runs the chain for the type against one element. The caller supplies a DocumentProvider bound
   * to the matching index.
   */
  private void indexDocument(final IndexType type, final IDProvider element, final DocumentProvider documentProvider) throws IndexException
  {
    final AggregatingIndexer<? extends StoreElement> aggregatingIndexer = getElementIndexer(type);
    final Class<? extends IDProvider> elementType = aggregatingIndexer.getType();
    // Elements the chain cannot handle, e.g. a page sent to MEDIA, are signalled as not necessary,
    // which index swallows silently.
    if (!elementType.isInstance(element))
    {
      throw new IndexingNotNecessaryException();
    }

    long time = 0L;
    String traceString = "";
    if (isTraceEnabled(LOGGER))
    {
      traceString = "indexing " + type + ' ' + debugString(element);
      logTrace(traceString, LOGGER);
      time = System.nanoTime();
    }

    // maximum path length to follow for folder references
    final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(_env.getUserService());
    // The folder-reference path length is fetched from the SearchIndexAgent on every call, so a
    // change there applies to the next indexed element.
    int maxPathLength = broker.requireSpecialist(SearchIndexAgent.TYPE).getPathLengthToFollow();
    aggregatingIndexer.index(element, documentProvider, maxPathLength);

    if (isTraceEnabled(LOGGER))
    {
      final long duration = System.nanoTime() - time;
      final String durationString = StringUtil.getDurationString(TimeUnit.NANOSECONDS.toMillis(duration));
      logTrace("finished " + traceString + ": " + durationString, LOGGER);
    }
  }

  private AggregatingIndexer<? extends StoreElement> getElementIndexer(final IndexType type)
  {
    return _indexers.get(type);
  }

  /**
   * Runs a list of per-key indexers for one element type. Each one produces and saves its own
   * document.
   */
  private static class AggregatingIndexer<T extends IDProvider>
  {
    private final Class<T> _type;

    final AggregatingElementIndexer[] _indexers;

    private AggregatingIndexer(Class<T> type, AggregatingElementIndexer... indexers)
    {
      _type = type;
      _indexers = indexers;
    }

    public Class<T> getType()
    {
      return _type;
    }

    /**
     * Each indexer gets its own key, old document and new document. A failure in one is logged and
     * the loop goes on with the next, but an IndexException other than not-necessary ends the
     * loop. The finally block always clears the documents before the next key.
     */
    @SuppressWarnings("unchecked")
    void index(IDProvider element, DocumentProvider documentProvider, int maxPathLength) throws IndexException
    {
      // The cast throws ClassCastException for a wrong type, which indexDocument prevents by
      // checking isInstance first.
      T typedElement = _type.cast(element);
      for (AggregatingElementIndexer indexer : _indexers)
      {
        try
        {
          String indexKey = indexer.getKey(typedElement);
          documentProvider.setKey(indexKey);
          final Document newDoc = documentProvider.getNewDocument();
          final Document oldDoc = documentProvider.getOldDocument();
          indexer.index(typedElement, oldDoc, newDoc, maxPathLength);
          documentProvider.save();
        }
        catch (IndexingNotNecessaryException e)
        {
          // ignore silently
        }
        catch (IOException e)
        {
          logWarning("couldn't index object (" + StoreSourceIndex.debugString(element) + "): " + e, LOGGER);
        }
        catch (IllegalArgumentException e)
        {
          logWarning("couldn't index object (" + StoreSourceIndex.debugString(element) + "): " + e, LOGGER);
        }
        catch (RuntimeException e)
        {
          logWarning("couldn't index object (" + StoreSourceIndex.debugString(element) + ')', e, LOGGER);
        }
        finally
        {
          documentProvider.reset();
        }
      }
    }
  }

  /**
   * Combines one key function with a chain of element indexers that all write into the same pair
   * of documents.
   */
  private static class AggregatingElementIndexer
  {
    private final UnaryFunction<String, IDProvider> _keyFunction;
    private final ElementIndexer<? extends IDProvider>[] _indexer;

    AggregatingElementIndexer(UnaryFunction<String, IDProvider> keyFunction, ElementIndexer<? extends IDProvider>... indexer)
    {
      _keyFunction = keyFunction;
      _indexer = indexer;
    }

    /**
     * DataIndexer instances get the path length set before they run. The other indexers run
     * unchanged, in array order.
     */
    public void index(IDProvider element, Document oldDoc, Document newDoc, int maxPathLength) throws IndexException
    {
      for (final ElementIndexer<? extends IDProvider> elementIndexer : _indexer)
      {
        if (elementIndexer instanceof DataIndexer)
        {
          ((DataIndexer) elementIndexer).setMaxPathLength(maxPathLength);
        }
        index(element, oldDoc, newDoc, elementIndexer);
      }
    }

    /**
     * Indexers whose element class does not match are skipped, so one mixed chain can serve pages,
     * media, datasets and others.
     */
    private static <T extends IDProvider> void index(IDProvider element, Document oldDoc, Document newDoc, ElementIndexer<T> indexer) throws IndexException
    {
      if (indexer.getElementClass().isInstance(element))
      {
        indexer.index(indexer.getElementClass().cast(element), oldDoc, newDoc);
      }
    }

    /**
     * The key decides which stored document is loaded as the old document and which id the new
     * document gets.
     */
    public String getKey(IDProvider element)
    {
      return _keyFunction.invoke(element);
    }
  }

  //
  // inner class for document providing
  //
  private class DocumentProvider
  {
    /**
     * Bound to one index for the lifetime of a single index call. index creates a fresh provider
     * each time, so the key starts as null.
     */
    private final LuceneIndex _index;

    private String _documentKey;
    private Document _newDocument;
    private Document _oldDocument;

    DocumentProvider(LuceneIndex index)
    {
      _index = index;
    }

    /**
     * @return document from index for document key or {@code null} if no document exists
     */
    public Document getOldDocument() throws IOException
    {
      return _oldDocument;
    }

    /**
     * @return new document that was not persisted to index yet
     */
    public Document getNewDocument() throws IOException
    {
      return _newDocument;
    }

    /**
     * Sets key and loads document for provided key from delegate if required
     *
     * @param key key for document to set, will have no effect if it equals the current key
     * @throws IOException thrown by delegate
     */
    public void setKey(String key) throws IOException
    {
      // A new key loads the stored document, which may be null, and starts a new document whose
      // untokenized id field holds the key. An unchanged key keeps whatever documents are
      // currently held.
      if (_documentKey == null || !_documentKey.equals(key))
      {
        _documentKey = key;
        _oldDocument = _index.search(_documentKey);
        _newDocument = new Document();
        _newDocument.add(new Field("id", key, Field.Store.YES, Field.Index.NOT_ANALYZED));
      }
    }

    /**
     * Stores current documents
     *
     * @throws IOException thrown by delegate
     */
    public void save() throws IOException
    {
      // Does nothing when no new document is held. After adding, every non-tokenized field name is
      // registered on the shared analyzer, so later analysis treats those fields as keywords.
      if (_newDocument != null)
      {
        _index.add(_newDocument);

        for (final Fieldable fieldable : _newDocument.getFields())
        {
          if (!fieldable.isTokenized())
          {
            _analyzer.addKeywordField(fieldable.name());
          }
        }
      }
    }

    /**
     * Resets documents (the key is kept) but calls <b>NO</b> delegate method!
     */
    public void reset()
    {
      // Because the key is kept, a later setKey with the same key does not reload, and both
      // getters return null until a different key is set.
      _newDocument = null;
      _oldDocument = null;
    }
  }

  /**
   * Builds media keys per language. Language-dependent media with id 17 get "17#EN" for
   * abbreviation EN, or "17" for the null language. Language-independent media always get "17".
   */
  private static class MediaIdFunction implements UnaryFunction<String, IDProvider>
  {
    private final String _language;

    MediaIdFunction(Language language)
    {
      // The null-language instance appends nothing, so its keys equal the plain numeric id used by
      // delete(type, long).
      if (language == null)
      {
        _language = "";
      }
      else
      {
        _language = '#' + language.getAbbreviation();
      }
    }

    @Override
    public String invoke(IDProvider element)
    {
      if (element instanceof Media && ((Media) element).isLanguageDependent())
      {
        return element.getId() + _language;
      }
      return Long.toString(element.getId());
    }
  }

  /**
   * Pairs the language's content indexer with the generic ID-provider fields for media, so every
   * per-language media document also carries the common element fields.
   */
  static AggregatingElementIndexer createMediaContentIndexer(final Language language)
  {
    return new AggregatingElementIndexer(new MediaIdFunction(language), new MediaContentIndexer(language), IDProviderIndexer.create(Media.class));
  }

}
