/*
 * Keeps a Lucene index in a file-system directory that can be updated and searched at the same
 * time. One IndexWriter takes all adds and deletes, while searches run on a reference-counted
 * SearcherRef whose reader is opened from that writer, and the ids touched since the last reopen
 * are collected in _changes. ReopenIndexSearcher, run through a DelayedOperation, swaps in a fresh
 * searcher under the exclusive lock and clears _changes. The old reader is closed only once its
 * last open result is closed. Every other operation holds the shared lock, and callers must close
 * each LuceneResult they get back.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.DelayedOperation;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.search.store.FSAnalyzer;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LimitTokenCountAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public class MutableLuceneIndex implements LuceneIndex {
	private static final Class<MutableLuceneIndex> LOGGER = MutableLuceneIndex.class;
	/**
	 * Passed to BooleanQuery.setMaxClauseCount, which is JVM-wide, so it changes the limit for
	 * every BooleanQuery in the process, not just for this index.
	 */
	private static final int MAX_CLAUSE_COUNT = 32000;
	private static final int DEFAULT_SAVE_DELAY = 60;

	private static final String PARAM_MAX_FIELD_LENGTH = "search.maxFieldLength";
	private static final int DEFAULT_MAX_FIELD_LENGTH = IndexWriter.DEFAULT_MAX_FIELD_LENGTH;

	private static final String LUCENE_PROPERTY_PREFIX = "lucene.";
	private static final String MERGE_POLICY_PREFIX = "mergePolicy.";

	private final FSDirectory _directory;
	private final Analyzer _analyzer;
	private final DelayedOperation _reopen;
	private final AtomicReference<SearcherRef> _searcherRef;
	private final AtomicReference<IndexWriter> _writerRef;
	/**
	 * Ids of documents added or deleted since the last reopen; deleteAll adds CHANGED_MARKER
	 * instead. A non-empty set is what makes a reopen do work.
	 */
	private final Set<String> _changes;
	/**
	 * The shared side is held by adds, deletes and searches alike, so they run in parallel; the
	 * write side is taken only to swap in a new searcher or to close, so neither can happen in the
	 * middle of another operation.
	 */
	private final ReadWriteLock _lock;
	private static final String CHANGED_MARKER = "";
	private final int _maxFieldLength;
	private final boolean _flushBeforeSearch;

	public MutableLuceneIndex(FSDirectory directory, Analyzer analyzer, ManagerProvider host) throws IOException {
		BooleanQuery.setMaxClauseCount(MAX_CLAUSE_COUNT);

		_directory = directory;
		_analyzer = analyzer;
		ServerManager serverManager = host != null ? host.getManager(ServerManager.class) : null;
		final int saveDelay = serverManager != null ? serverManager.getIntProperty("lucene_index_flush_time", DEFAULT_SAVE_DELAY) : DEFAULT_SAVE_DELAY;
		_flushBeforeSearch = serverManager != null ? serverManager.getBooleanProperty("lucene_flush_before_search", false) : false;
		// Without a host, reopens are scheduled on a private single-thread executor
		// (MockScheduler) instead of the host's scheduler, with the same delay in seconds.
		_reopen = host != null ? new DelayedOperation(new ReopenIndexSearcher(), host, saveDelay, TimeUnit.SECONDS) : new DelayedOperation(new MockScheduler(), new ReopenIndexSearcher(), saveDelay, TimeUnit.SECONDS);
		_maxFieldLength = serverManager != null ? serverManager.getIntProperty(PARAM_MAX_FIELD_LENGTH) : DEFAULT_MAX_FIELD_LENGTH;
		_lock = new ReentrantReadWriteLock(false);
		_changes = new ConcurrentHashSet<String>();
		_writerRef = new AtomicReference<IndexWriter>(null);
		_searcherRef = new AtomicReference<SearcherRef>(null);

		// get IndexWriter propertyNames
		final Map<String,String> props = new HashMap<String, String>();
		// Example: server property "lucene.RAMBufferSizeMB" with value " 64 " is stored as key
		// "RAMBufferSizeMB" and value "64", and is later applied through setRAMBufferSizeMB.
		if (serverManager != null) {
			Set<String> names = serverManager.getPropertyNames(LUCENE_PROPERTY_PREFIX);
			for (String name : names)
				props.put(name.substring(LUCENE_PROPERTY_PREFIX.length()), serverManager.getProperty(name).trim());
		}

		// The writer must exist before the searcher, since createIndexSearcher opens its reader
		// from it.
		try {
			_writerRef.set(createIndexWriter(props));
			_searcherRef.set(createIndexSearcher());
		} catch (IOException ex) {
			// Both helpers tolerate null, so whichever part was built is closed and a half-built
			// index does not keep the writer, and with it Lucene's write lock, open.
			_closeSearcher();
			_closeWriter();
			throw ex;
		}

		Logging.logInfo("lucene index flush delay is " + saveDelay + " seconds", LOGGER);
	}

	public void deleteAll() throws IOException {
		// The reopen is triggered only after unlocking: ReopenIndexSearcher takes the write lock,
		// which a thread still holding the read lock could never get.
		Lock lock = concurrentLock();
		try {
			_writerRef.get().deleteAll();
			// No single id is involved, so a marker entry makes _changes non-empty and lets the
			// reopen go ahead.
			_changes.add(CHANGED_MARKER);
		} finally {
			lock.unlock();
		}
		_reopen.doNow();
	}

	public void add(Document doc) throws IOException {
		Lock lock = concurrentLock();
		try {
			ensureOpen();
			final Fieldable idField = doc.getFieldable("id");
			if (idField == null)
				throw new IllegalArgumentException("document has no id field!");

			// updateDocument deletes any document with the same id term and adds this one, so
			// adding an id again replaces it instead of creating a duplicate.
			_writerRef.get().updateDocument(new Term("id", idField.stringValue()), doc);
			// Recorded so that search(String) flushes before looking this id up, and so that the
			// next reopen knows there is work.
			_changes.add(idField.stringValue());

			if (Logging.isTraceEnabled(LOGGER))
				Logging.logTrace("document added " + idField.stringValue(), LOGGER);
		} finally {
			lock.unlock();
		}
		// Only requests a reopen; until one runs, searches still use the old reader and miss this
		// document, except search(String) for this id.
		_reopen.request();
	}

	@Override
	public boolean isClosed() {
		// A null searcher reference is the closed state; _closeSearcher sets it.
		return _searcherRef.get() == null;
	}

	@Override
	public void close() throws IOException {
		// The exclusive lock waits until every operation holding the shared lock has finished.
		Lock lock = exclusiveLock();
		try {
			// Cancelled first so a scheduled reopen cannot run against the closing writer.
			_reopen.cancel();
			_closeSearcher();
			_closeWriter();
			_directory.close();
			_changes.clear();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void flush() {
		_reopen.doNowIfRequested();
	}

	public Document search(String uid) throws IOException {
		// If this id changed since the last reopen, flush first so the lookup reflects the latest
		// add or delete; otherwise the current searcher is used as is.
		reopenOnDemand(uid);
		Lock lock = concurrentLock();
		LuceneResult result = null;
		try {
			result = getSearcher().search(new TermQuery(new Term("id", uid)), null);
			if (!result.hasNext())
				return null;
			return result.next();
		} finally {
			// The single document has already been read, so closing the result here releases the
			// searcher usage that search took.
			IoUtil.safeClose(result);
			lock.unlock();
		}
	}

	@Override
	public LuceneResult search(Query query, Sort sort, boolean reopen) throws IOException {
		// Flushing needs both the caller's reopen flag and the configured
		// lucene_flush_before_search; otherwise results reflect the last reopen.
		if (reopen && _flushBeforeSearch) {
			flush();
		}
		final Lock lock = concurrentLock();
		try {
			// The result keeps its own usage on the searcher, so it stays valid after the lock is
			// released and even after a reopen, until the caller closes it.
			return getSearcher().search(query, sort);
		} finally {
			lock.unlock();
		}
	}

	public void delete(String docId) throws IOException {
		Lock lock = concurrentLock();
		try {
			ensureOpen();
			_writerRef.get().deleteDocuments(new Term("id", docId));
			_changes.add(docId);
		} finally {
			lock.unlock();
		}
		if (Logging.isTraceEnabled(LOGGER))
			Logging.logTrace("document deleted " + docId, LOGGER);
		// As with add, this is only a request; the delete shows in searches after the next reopen.
		_reopen.request();
	}

	public int size() throws IOException {
		Lock lock = concurrentLock();
		try {
			// Counts live documents in the current reader, so pending adds and deletes are not
			// counted until a reopen.
			return getSearcher().getIndexReader().numDocs();
		} finally {
			lock.unlock();
		}
	}

	int changes() {
		return _changes.size();
	}

	private SearcherRef getSearcher() {
		SearcherRef result = _searcherRef.get();
		if (result == null) throw new IllegalStateException("index already closed (" + _directory.getDirectory() + ")!");
		return result;
	}

	public LuceneResult all() {
		// Flushes first so the iteration includes changes still waiting for a reopen.
		flush();
		Lock lock = concurrentLock();
		try {
			return getSearcher().all();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Query rewrite(Query query) throws IOException {
		Lock lock = concurrentLock();
		try {
			// Rewriting against the current reader expands multi-term queries such as prefix or
			// wildcard queries into the terms that reader contains.
			return query.rewrite(getSearcher().getIndexReader());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + _directory + ']';
	}

	private void ensureOpen() throws IllegalStateException {
		if (isClosed())
			throw new IllegalStateException("index already closed (" + _directory.getDirectory() + ")!");
	}

	private void reopenOnDemand(String uid) {
		if (_changes.contains(uid))
			flush();
	}

	private IndexWriter createIndexWriter(Map<String, String> properties) throws IOException {
		assert _maxFieldLength > 0 : "maxFieldLength must be greater than 0!";
		// LimitTokenCountAnalyzer stops indexing a field after _maxFieldLength tokens, so later
		// tokens of a long field are not searchable.
		IndexWriterConfig config = new IndexWriterConfig(FSAnalyzer.LUCENE_VERSION, new LimitTokenCountAnalyzer(_analyzer, _maxFieldLength));
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

		MergePolicy mergePolicy = config.getMergePolicy();
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			final String key = entry.getKey();
			// Example: key "mergePolicy.X" calls setX on the config's merge policy; any other key
			// "Y" calls setY on the config itself.
			if (key.startsWith(MERGE_POLICY_PREFIX)) {
				setValue(mergePolicy, key.substring(MERGE_POLICY_PREFIX.length()), entry.getValue(), LUCENE_PROPERTY_PREFIX + MERGE_POLICY_PREFIX);
			} else {
				setValue(config, key, entry.getValue(), LUCENE_PROPERTY_PREFIX);
			}
		}
		final IndexWriter iw = new IndexWriter(_directory, config);
		// Commits right after opening so the directory holds a commit point even while the index
		// is still empty.
		iw.commit();
		if (Logging.isTraceEnabled(LOGGER))
			Logging.logTrace("index writer opened: " + _directory, LOGGER);
		return iw;
	}

	/**
	 * Matches "set" + key case-sensitively among the public methods of the runtime class and uses
	 * the first one with one parameter; if that parameter type cannot be converted it warns and
	 * returns without trying other overloads. Failures of the call are logged, not thrown, and
	 * prefix appears only in log messages.
	 */
	private void setValue(Object instance, String key, String value, String prefix) {
		try {
			final String methodName = "set" + key;
			for (Method method : instance.getClass().getMethods())
				if (method.getName().equals(methodName)) {
					final Class<?>[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length != 1)
						continue;

					// we found a set method with one parameter, but is it the
					// correct parameter?
					Object o = convert(value, parameterTypes[0]);
					if (o == null) {
						Logging.logWarning("cannot convert property " + prefix + key + '=' + value + " to " + parameterTypes[0], LOGGER);
						return;
					}
					method.invoke(instance, o);
					Logging.logDebug("set property " + prefix + key + '=' + o, LOGGER);
					return;
				}
			Logging.logWarning("unkown property " + prefix + key + " for " + instance.getClass(), LOGGER);
		} catch (InvocationTargetException e) {
			Logging.logError("cannot set property " + prefix + key + " for " + instance.getClass() + " - " + e, LOGGER);
		} catch (IllegalAccessException e) {
			Logging.logError("cannot set property " + prefix + key + " for " + instance.getClass() + " - " + e, LOGGER);
		}
	}

	/**
	 * Returns null for any type other than String, int, long, boolean, double and their boxed
	 * forms, which setValue reports as not convertible.
	 */
	private Object convert(String value, Class<?> type) {
		if (String.class == type)
			return value;
		if (Integer.class == type || int.class == type)
			return Integer.parseInt(value);
		if (Long.class == type || long.class == type)
			return Long.parseLong(value);
		// "1" and "true" in any letter case give true; "0", "yes" or anything else gives false.
		if (Boolean.class == type || boolean.class == type)
			return "1".equals(value) || Boolean.parseBoolean(value);
		if (Double.class == type || double.class == type)
			return Double.parseDouble(value);
		return null;
	}

	private SearcherRef createIndexSearcher() throws IOException {
		IndexWriter writer = _writerRef.get();
		if (writer == null) {
			throw new IllegalStateException("index already closed (" + _directory.getDirectory() + ")!");
		}
		// A near-real-time reader opened from the writer sees its uncommitted adds and deletes;
		// true applies pending deletes.
		IndexReader reader = IndexReader.open(writer, true);
		return new SearcherRef(reader);
	}

	private void _closeSearcher() {
		try {
			// getAndSet(null) marks the index closed before closing, and only one caller can get a
			// given searcher to close.
			final SearcherRef searcherRef = _searcherRef.getAndSet(null);
			if (searcherRef != null) {
				// This drops only the owner's usage; the reader stays open while any result still
				// holds one.
				searcherRef.close();
			}
		} catch (IOException e) {
			Logging.logWarning("couldn't close index!", e, LOGGER);
		}
	}

	private void _closeWriter() {
		try {
			final IndexWriter writer = _writerRef.getAndSet(null);
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			Logging.logWarning("couldn't close index: " + _directory.getDirectory(), e, LOGGER);
		}
	}

	/**
	 * Returns the lock already locked; every caller here unlocks it in a finally block.
	 */
	private Lock concurrentLock() {
		final Lock lock = _lock.readLock();
		lock.lock();
		return lock;
	}

	/**
	 * Package-private and returns the write lock already locked; while it is held, all adds,
	 * deletes and searches block.
	 */
	Lock exclusiveLock() {
		final Lock lock = _lock.writeLock();
		lock.lock();
		return lock;
	}

	/**
	 * Counts usages: one for being current in _searcherRef plus one per open result, and each
	 * close drops one; the reader is closed at zero. Example: a current searcher with two open
	 * results has 3; a reopen closes it to 2, and closing both results brings it to 0 and closes
	 * the reader.
	 */
	private static class SearcherRef implements Closeable {
		private final IndexSearcher _searcher;
		private final AtomicInteger _usages = new AtomicInteger(1);
		final IndexReader _indexReader;

		SearcherRef(IndexReader reader) {
			_indexReader = reader;
			_searcher = new IndexSearcher(_indexReader);
			if (Logging.isTraceEnabled(LOGGER))
				Logging.logTrace("index searcher opened, " + _searcher.getIndexReader().numDocs() + " documents found", LOGGER);
		}

		public void close() throws IOException {
			if (_usages.decrementAndGet() == 0) {
				_searcher.getIndexReader().close();
				_searcher.close();
				_indexReader.close();
			}
		}

		IndexReader getIndexReader() {
			return _searcher.getIndexReader();
		}

		public LuceneResult search(Query query, Sort sort) throws IOException {
			// Asks for up to Integer.MAX_VALUE hits, so every match is collected, not just a top
			// page.
			int n = Integer.MAX_VALUE;
			final TopDocs docs;
			if (sort != null) {
				docs = _searcher.search(query, null, n, sort);
			} else {
				docs = _searcher.search(query, null, n);
			}

			// The usage is taken only after the search succeeds, so a failing search leaves the
			// count unchanged.
			_usages.incrementAndGet();
			return new ResultImpl(this, docs);
		}

		LuceneResult all() {
			_usages.incrementAndGet();
			return new IteratorImpl(this);
		}

		public Collection<Pair<String, Integer>> terms(String word, String field, String lang) {
			Set<Pair<String, Integer>> termFreq = new HashSet<Pair<String, Integer>>();
			try {
				// remove trailing * from search text, if given
				while (word.endsWith("*")) {
					word = word.substring(0, word.length() - 1);
				}

				final String fieldId = field + '_' + lang;
				// Positions at the first term at or after (fieldId, word); because terms are
				// sorted, all terms with the prefix follow one another, and the loop stops at the
				// first that leaves the field or the prefix. Example: "hou" in "text_en" collects
				// "house" and "housing" and stops at "hover".
				TermEnum iTerm = _indexReader.terms(new Term(fieldId, word));
				do {
					Term term = iTerm.term();
					if (term == null || !fieldId.equals(term.field())) {
						break;
					}

					String text = term.text();
					if (text.startsWith(word)) {
						// Each entry pairs the term text with the number of documents containing
						// it.
						termFreq.add(Pair.create(term.text(), iTerm.docFreq()));
					} else {
						break;
					}
				} while (iTerm.next());
			} catch (IOException e) {
				// ignored
			}

			return termFreq;
		}
	}

	/**
	 * Walks every live document in document-number order, skipping deleted slots, until numDocs
	 * documents have been returned; getScore is always 1 since no query ranks them.
	 */
	private static class IteratorImpl implements LuceneResult {
		private final SearcherRef _searcher;
		private int _idx, _count;
		private Document _next;

		private IteratorImpl(SearcherRef ref) {
			_searcher = ref;
			_idx = 0;
			// Fetches one ahead, so hasNext only checks whether _next is set.
			fetchNext();
		}

		// Iterator

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return _next != null;
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		public Document next() {
			if (!hasNext()) throw new NoSuchElementException();

			Document result = _next;
			fetchNext();
			return result;
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public float getScore() {
			return 1;
		}

		public void close() {
			IoUtil.safeClose(_searcher);
		}

		// implementation

		public int getTotalResults() {
			return _searcher.getIndexReader().numDocs();
		}

		private void fetchNext() {
			IndexReader reader = _searcher.getIndexReader();
			// _count counts returned documents and _idx holds the next document number, so with
			// deletions _idx runs ahead. Example: documents 0 to 3 with 1 deleted give numDocs 3
			// and return numbers 0, 2 and 3.
			if (_count < reader.numDocs()) {
				while (reader.isDeleted(_idx)) {
					++_idx;
				}
				try {
					_next = reader.document(_idx);
					++_idx;
					++_count;
				} catch (IllegalStateException endOfIndex) {
					_next = null;
					_count = reader.numDocs();
				} catch (IOException e) {
					_next = null;
					Logging.logError("couldn't get document " + _idx, e, LOGGER);
				}
			} else {
				_next = null;
			}
		}
	}

	/**
	 * Iterates the hits of one search in TopDocs order, loading each stored document only when
	 * next() is called.
	 */
	private static class ResultImpl implements LuceneResult {
		private final SearcherRef _searcher;
		private TopDocs _hits;
		private int _idx;

		private ResultImpl(SearcherRef searcher, TopDocs hits) {
			_searcher = searcher;
			_hits = hits;
		}

		// Iterator

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			// After close, _hits is null and this returns false.
			return _hits != null && _idx < _hits.totalHits;
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		public Document next() {
			if (!hasNext()) throw new NoSuchElementException();
			try {
				ScoreDoc doc = _hits.scoreDocs[_idx++];
				// Loads through the searcher that produced the hit, since document numbers belong
				// to that reader.
				return _searcher._searcher.doc(doc.doc);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException("remove not supported!");
		}

		/**
		 * Gives the score of the document last returned by next() and throws before the first
		 * next(); a NaN score is reported as 0.
		 */
		public float getScore() {
			if (_idx == 0) {
				throw new NoSuchElementException();
			}
			final float score = _hits.scoreDocs[_idx - 1].score;
			return Float.isNaN(score) ? 0 : score;
		}

		public void close() {
			try {
				// Each call drops one usage on the searcher, matching the one usage taken by the
				// search that created this result.
				_searcher.close();
			} catch (IOException e) {
				Logging.logError("couldn't close searcher!", e, LOGGER);
			}
			_hits = null;
		}

		public int getTotalResults() {
			return _hits.totalHits;
		}
	}

	/**
	 * Runs through the DelayedOperation; errors are logged, not passed on.
	 */
	private class ReopenIndexSearcher implements Runnable {
		public void run() {
			try {
				reopen();
			} catch (IOException e) {
				Logging.logError("error reopening index searcher!", e, LOGGER);
			}
		}

		private void reopen() throws IOException {
			// The cheap check runs without the lock and is repeated under the exclusive lock,
			// because another run may have reopened and cleared the set while this one waited.
			if (!isClosed() && !_changes.isEmpty()) {
				final Lock lock = exclusiveLock();
				try {
					if (!_changes.isEmpty()) {
						reopenSearcher();
						// Cleared while still holding the exclusive lock: adds and deletes need
						// the shared lock, so none can record an id between the reopen and the
						// clear and have it lost.
						_changes.clear();
					}
				} finally {
					lock.unlock();
				}
			}
		}

		private void reopenSearcher() throws IOException {
			SearcherRef newSearcher = null;
			SearcherRef oldSearcher;

			// Compare-and-set loop: if _searcherRef changed between get and set, it retries with
			// the same new searcher; if the index was closed meanwhile, the new searcher is closed
			// and an exception thrown.
			while (true) {
				oldSearcher = _searcherRef.get();

				if (oldSearcher == null) {
					if (newSearcher != null) newSearcher.close();
					throw new IllegalStateException("index already closed (" + _directory.getDirectory() + ")!");
				}

				if (newSearcher == null)
					newSearcher = createIndexSearcher();

				if (_searcherRef.compareAndSet(oldSearcher, newSearcher))
					break;
			}

			// Drops only the owner's usage; results still open on the old reader keep it alive
			// until they close.
			oldSearcher.close();
		}
	}

	/**
	 * Schedules on its own single-thread executor, turning the target date into a delay from now
	 * in milliseconds; a past date gives a negative delay, which the executor treats as run at
	 * once.
	 */
	private static class MockScheduler implements DelayedOperation.Scheduler {
		private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();

		public ScheduledFuture<?> schedule(Runnable runnable, Date when) {
			return _executor.schedule(runnable, when.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs under the shared lock, so a concurrent reopen cannot close the reader while terms are
	 * being read.
	 */
	public Collection<Pair<String, Integer>> terms(String word, String field, String lang) {
		Lock lock = concurrentLock();
		try {
			return getSearcher().terms(word, field, lang);
		} finally {
			lock.unlock();
		}
	}
}
