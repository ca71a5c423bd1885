/*
 * Keeps Lucene indexes of a project's store elements and content datasets up to date and builds
 * search pipelines over them. init sets up the index and two pipeline factories, then registers
 * three listeners (store events, content commits, revision commits). The listeners turn events
 * into IndexElementJob or DeleteElementJob runs on the execution manager: media work goes to the
 * low queue and everything else to the default queue. Jobs for the same element and index type
 * share a JobSync, so a burst of requests indexes once and never with an older revision than a
 * previous run. RebuildIndex clears and refills every index. close must follow init, waits for
 * pending jobs and then closes the index.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.search.SearchFilter.SearchPreFilter;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SearchManager.IndexingState;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;
import de.galbevo.firstspirit.server.event.ContentEvent;
import de.galbevo.firstspirit.server.event.Event.EventType;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.RevisionEvent;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.StoreEventFilter;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.LuceneIndex;
import de.galbevo.firstspirit.server.search.LuceneResult;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchRequest;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.SearchSource;
import de.galbevo.firstspirit.server.search.pipeline.PipelineFactory;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.firstspirit.server.search.store.StoreSourceIndex.IndexType;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionMetaData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.TemporalIdentifier;
import de.galbevo.storage.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

import static de.galbevo.common.base.Logging.isTraceEnabled;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logInfo;
import static de.galbevo.common.base.Logging.logTrace;
import static de.galbevo.common.base.Logging.logWarning;
import static de.galbevo.firstspirit.server.search.store.StoreSourceIndex.DEFAULT_KEY_FUNCTION;

public class StoreSource
implements SearchSource
{
	/**
	 * Passed as the last argument to every logging helper call in this class.
	 */
	private static final Class<?> LOGGER = StoreSource.class;
	/**
	 * Prefix of every job name submitted to the execution manager, e.g. "StoreIndex:rebuild" or
	 * "StoreIndex.DATA[id:...]".
	 */
	private static final String NAME		= "StoreIndex";

	/**
	 * Limit for waitForIndexJobs in close: MINUTES.toMillis(5) gives 300000 ms.
	 */
	private static final Pair<TimeUnit, Integer> CLOSE_TIMEOUT = Pair.create(TimeUnit.MINUTES, 5);

	/**
	 * All four are set in init; close removes the listeners from the event manager and then nulls
	 * them.
	 */
	private SearchEnvironment _env;
	private IndexUpdater _updater;
	private ContentEventListener _contentUpdater;
	private RevisionEventListener _revisionUpdater;

	/**
	 * Chosen per request in createPipeline: TEMPLATES mode uses the template factory, every other
	 * mode uses the default one.
	 */
	private PipelineFactory<SearchRequest, SearchResultDTO> _templateSearchFactory;
	private PipelineFactory<SearchRequest, SearchResultDTO> _defaultSearchFactory;
	
	/**
	 * Owns one Lucene index per IndexType plus the indexing state; every read and write in this
	 * class goes through it.
	 */
	private final StoreSourceIndex _storeIndex = new StoreSourceIndex();

	/**
	 * Keyed by IndexElementJob, whose equals and hashCode use only type and element, so equal jobs
	 * get the same JobSync. Entries are removed when a job finishes running, and waitForIndexJobs
	 * treats any remaining key as an unfinished job.
	 */
	private final CachingFactory<IndexElementJob, JobSync> _jobSyncs = CachingFactory.create(job -> new JobSync(),
		CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK);


	/**
	 * The event listeners are registered last, after the index and factories their handlers use
	 * have been set.
	 */
	@Override
	public void init(final SearchEnvironment env)
	throws IOException
	{
		_env = env;
		// Must run before the factories are built, because getDataIndex and getMediaIndex read the
		// indexes from _storeIndex.
		_storeIndex.init(env);

		_templateSearchFactory = new TemplateSearchFactory(_env);
		_defaultSearchFactory = new DefaultSearchFactory(_env, getDataIndex(), getMediaIndex());

		_updater = new IndexUpdater();
		final long projectId = _env.getProjectId();
		final EventManager eventManager = _env.getManagerProvider().getManager(EventManager.class);
		eventManager.addEventListener(new StoreEventFilter(projectId), _updater);

		_contentUpdater = new ContentEventListener();
		eventManager.addEventListener(new ContentEventFilter(projectId), _contentUpdater);

		_revisionUpdater = new RevisionEventListener();
		eventManager.addEventListener(new RevisionEventFilter(projectId), _revisionUpdater);
	}

	public boolean shouldReindex()
	{
		// _updater is only non-null between init and close, so calling this before init or after
		// close throws.
		if (_updater == null)
		{
			throw new IllegalStateException();
		}
		return _storeIndex.shouldReindex();
	}

	public int getIndexVersion()
	{
		return _storeIndex.getIndexVersion();
	}
	
	private LuceneIndex getMediaIndex()
	{
		return getLuceneIndex(IndexType.MEDIA);
	}

	@Override
	public void close()
	{
		// Listeners are removed before waiting so no new jobs are queued from events while pending
		// ones drain.
		final EventManager eventManager = _env.getManagerProvider().getManager(EventManager.class);
		eventManager.removeEventListener(_updater);
		eventManager.removeEventListener(_contentUpdater);
		_contentUpdater = null;
		eventManager.removeEventListener(_revisionUpdater);
		_revisionUpdater = null;

		try
		{
			// If waiting times out or is interrupted, the finally block still closes the index and
			// nulls _updater.
			waitForIndexJobs();
		}
		finally
		{
			_storeIndex.close();
			_updater = null;
		}
	}

	/**
	 * Polls every 500 ms until the job cache is empty or the five-minute deadline passes; on
	 * timeout it throws InterruptedError with a message like "... longer than 5 minutes(s)".
	 */
	private void waitForIndexJobs()
	{
		final long timeout = System.currentTimeMillis() + CLOSE_TIMEOUT.getKey().toMillis(CLOSE_TIMEOUT.getValue());
		try
		{
			while (_jobSyncs.keys().hasNext())
			{
				if (System.currentTimeMillis() > timeout)
				{
					throw new InterruptedError("waiting for index jobs took longer than " + CLOSE_TIMEOUT.getValue() +
						' ' + CLOSE_TIMEOUT.getKey().name().toLowerCase(Locale.ROOT) + "(s)");
				}
				Thread.sleep(500); //NOSONAR
			}
		}
		catch (InterruptedException ie)
		{ //NOSONAR
			// The interrupt flag is restored before converting to the unchecked error, so callers
			// further up can still see the interruption.
			Thread.currentThread().interrupt();
			throw new InterruptedError();
		}
	}

	@Override
	public Future<?> rebuild()
	{
		// Runs the full rebuild asynchronously on the default queue; the returned Future completes
		// when RebuildIndex.run returns.
		return _env.getManagerProvider().getManager(ExecutionManager.class).execute(new RebuildIndex(),
			NAME + ":rebuild", _env.getDefaultQueue());
	}

	/**
	 * Reindexes one element. Datasets are written or removed in the calling thread. Other elements
	 * are indexed in the calling thread (executeConcurrent false), with no rebuild counter and
	 * their own revision. Deletions of non-dataset elements are still queued as asynchronous
	 * delete jobs.
	 */
	@Override
	public void rebuild(final IDProvider element)
	{
		if (element instanceof Dataset)
		{
			final Dataset dataset = (Dataset) element;
			if (dataset.isDeleted())
			{
				final Content2 content2 = dataset.getParent();
				// A deleted dataset without a parent content node is left in the index.
				if (content2 != null)
				{
					_storeIndex.deleteDataset(DEFAULT_KEY_FUNCTION.invoke(dataset));
				}
			}
			else
			{
				_storeIndex.index(IndexType.DATA, dataset);
			}
		}
		else
		{
			if (element.isDeleted())
			{
				elementDeleted(element.getProject().getId(), element.getStore().getType(), element.getId());
			}
			else
			{
				final long indexRevision = getRevisionId(element);
				elementChanged(element, IndexType.DATA, null, indexRevision, false);
				// Media store elements are kept in both the DATA and the MEDIA index.
				if (Type.MEDIASTORE == element.getStore().getType())
				{
					elementChanged(element, IndexType.MEDIA, null, indexRevision, false);
				}
			}
		}
	}

	@Override
	public IndexingState getState()
	{
		return _storeIndex.getState();
	}

	@Override
	public Collection<Pair<String, Integer>> suggest(String indexField, String word, String lang)
	{
		return _storeIndex.suggest(word, indexField, lang);
	}

	@Override
	public Collection<PipelineStage<SearchResultDTO>> createPipeline(final SearchRequest request)
	{
		// TEMPLATES mode is searched through the template factory; all other modes go through the
		// default factory.
		return request.request.getMode() ==  Request.Mode.TEMPLATES ?
			_templateSearchFactory.createPipeline(request) :
			_defaultSearchFactory.createPipeline(request);
	}

	@Override
	public Collection<PipelineStage<SearchResultDTO>> createPipeline(final VisitableSelect select)
	{
		// A new visitor is built for each select; it collects the pipeline stages while visiting
		// and hands them back afterwards.
		final StoreSourceSelectVisitor factory = new StoreSourceSelectVisitor(_env, getDataIndex(), getMediaIndex(),
			_storeIndex.getAnalyzer());
		select.visitSelect(factory);
		return factory.getPipeline();
	}

	@Override
	public Collection<PipelineStage<SearchResultDTO>> createQueryPipeline(final SearchSettings settings,
		final String query)
	{
		// The user may be null if the id is unknown; then no permission stage is added below.
		final User user = _env.getUserService().getConnection().getService(AdminService.class)
			.getUserStorage().getUserByID(settings.getUserId());

		// Stage order matters: the optional pre-filter source comes first, then the Lucene stages,
		// and the permission filter last.
		final List<PipelineStage<SearchResultDTO>> pipeline = new ArrayList<>();
		final String preFilterClassmame = settings.getPreFilterClassname();
		if (preFilterClassmame != null)
		{
			try
			{
				final ModuleManager manager = _env.getManagerProvider().getManager(ModuleManager.class);
				// The class is resolved through the module manager and must be a SearchPreFilter;
				// a null class or a null element iterator adds no stage.
				final Class<?> clazz = manager.getPublicClass(preFilterClassmame, SearchPreFilter.class);
				if (clazz != null)
				{
					final SearchPreFilter preFilter = (SearchPreFilter) ReflectionUtil.newInstance(clazz);
					final Iterator<IDProvider> elements = preFilter.getElements(_env.getProject(), user,
						settings.getSearchLanguages(_env.getProject()), settings.getPreFilterSettings());
					if (elements != null)
					{
						pipeline.add(toPipelineStage(elements));
					}
				}
			} catch (final RuntimeException e)
			{
				// Runtime exceptions pass through unchanged; checked ones from reflection or the
				// pre-filter are wrapped in RuntimeException.
				throw e;
			} catch (final Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		LucenePipelineBuilder pipelineBuilder = new LucenePipelineBuilder(_env, settings, getDataIndex(), getMediaIndex());
		pipeline.addAll(pipelineBuilder.getPipeline(query));

		if (user != null && settings.usePermissionFilter())
		{
			pipeline.add(new PermissionSearchStage(_env, Collections.emptyMap(),
					Collections.singletonMap(user, 2)));
		}

		return pipeline;
	}

	private PipelineStage<SearchResultDTO> toPipelineStage(final Iterator<IDProvider> iterator)
	{
		// Turns the pre-filter's elements into a source stage that emits result DTOs directly.
		return new IteratorDTOPipelineStage(iterator);
	}

	private LuceneIndex getDataIndex()
	{
		return getLuceneIndex(IndexType.DATA);
	}

	/**
	 * Ignores null elements (e.g. uncommitted ones from getStoreElement) and elements without a
	 * parent unless they are a store root. Queues a concurrent DATA job and, for the media store,
	 * a MEDIA job as well.
	 */
	private void elementChanged(final IDProvider element, final AtomicLong counter, final long indexRevision)
	{
		if (element != null && (element instanceof Store || element.getParent() != null))
		{
			elementChanged(element, IndexType.DATA, counter, indexRevision);
			if (Type.MEDIASTORE == element.getStore().getType())
			{
				elementChanged(element, IndexType.MEDIA, counter, indexRevision);
			}
		}
	}

	private void elementChanged(final IDProvider element, final IndexType type, final AtomicLong counter, final long indexRevision)
	{
		elementChanged(element, type, counter, indexRevision, true);
	}

	private void elementChanged(final IDProvider element, final IndexType type, final AtomicLong counter, final long indexRevision, final boolean executeConcurrent)
	{
		// The job constructor already bumps the rebuild counter and the JobSync request count, so
		// each job built here has to be run, either queued or inline.
		IndexElementJob indexElementJob = new IndexElementJob(type, element, counter, indexRevision);
		_env.signalIndexingStarted();
		if (executeConcurrent)
		{
			String datasetInfo = "";
			if (element instanceof Dataset)
			{
				// Datasets must have a key value; requireNonNull throws otherwise. Its debug
				// string is added to the job name.
				datasetInfo = ',' + Objects.requireNonNull(((Dataset) element).getEntity().getKeyValue()).debugString();
			}
			final String jobName = NAME + '.' + type + "[id:" + element.getId() + ",p:" +
				 _env.getProject().getId() + datasetInfo + ",r:" + indexRevision + ',' + getRevisionId(element) + ']';
			// Media indexing goes to the low queue, data indexing to the default queue.
			final ExecutionManager.Queue queue = type == IndexType.MEDIA ? _env.getLowQueue() : _env.getDefaultQueue();
			_env.getManagerProvider().getManager(ExecutionManager.class).execute(indexElementJob, jobName, queue);
		}
		else
		{
			// Inline path, used by rebuild(IDProvider) and associate reindexing, runs the job in
			// the calling thread.
			indexElementJob.run();
		}
	}

	private static long getRevisionId(final IDProvider element)
	{
		// DefaultStoreElement reports its revision id directly; other elements go through
		// getRevision().
		return element instanceof DefaultStoreElement ?
			((DefaultStoreElement) element).getRevisionId() : element.getRevision().getId();
	}

	private void elementDeleted(final long projectId, final Type storeType, final long id)
	{
		// Removal from the data index is always queued; media store elements are also removed from
		// the media index.
		elementDeleted(IndexType.DATA, projectId, id);
		if (storeType == Type.MEDIASTORE)
		{
			elementDeleted(IndexType.MEDIA, projectId, id);
		}
	}

	private void elementDeleted(final IndexType type, final long projectId, final long id)
	{
		_env.signalIndexingStarted();
		// Job name example for id 42 in project 7 on the media index:
		// "StoreIndex.media.[id:42,p:7]".
		_env.getManagerProvider().getManager(ExecutionManager.class).execute(new DeleteElementJob(type, id),
			NAME +  '.' + (type == IndexType.MEDIA ? "media" : "data") + ".[id:" + id + ",p:" + projectId + ']',
			type == IndexType.MEDIA ? _env.getLowQueue() : _env.getDefaultQueue());
	}

	private Store getAccessStore(final Type storeType)
	{
		return _env.getUserService().getStore(storeType, false);
	}


	/**
	 * Returns null both for unknown ids and for elements whose revision is missing or not
	 * COMMITTED, so callers skip uncommitted state.
	 */
	private IDProvider getStoreElement(final Type storeType, final long id)
	{
		IDProvider element = getAccessStore(storeType).getStoreElement(id);
		if (element != null)
		{
			final Revision revision = element.getRevision();
			if (revision == null || revision.getState() != de.galbevo.storage.Revision.State.COMMITTED) {
				return null;
			}
		}
		return element;
	}

	private LuceneIndex getLuceneIndex(final IndexType type)
	{
		return _storeIndex.getLuceneIndex(type);
	}

	/**
	 * Returns the number of times the specified tag is used in the given store of the current project.
	 * @return the number of found occurrences or -1 if an error occurred.
	 */
	public long countTag(final Store.Type store, final String type)
	{
		// Both terms are MUST clauses, so only documents matching the store name and the node type
		// are counted.
		final LuceneIndex luceneIndex = getLuceneIndex(IndexType.DATA);
		final BooleanQuery query = new BooleanQuery();
		query.add(new TermQuery(new Term(IndexFields.STORE, store.getName())), Occur.MUST); //NOSONAR
		query.add(new TermQuery(new Term(IndexFields.NODE_TYPE, type)), Occur.MUST);
		try
		{
			// try-with-resources closes the result before the count is returned or the error is
			// logged.
			try (final LuceneResult result = luceneIndex.search(query, null, false))
			{
				return result.getTotalResults();
			}
		}
		catch (IOException e)
		{
			logError(e.toString(), e, LOGGER);
			return -1;
		}
	}

	@Override
	public void flush()
	{
		// Flushes each IndexType's Lucene index in turn.
		for (final IndexType type : IndexType.values())
		{
			_storeIndex.getLuceneIndex(type).flush();
		}
	}

	/**
	 * Full rebuild: clears every index, queues every element of six stores and every content
	 * dataset, then waits for all queued work before setting the final state. A shared AtomicLong
	 * counts outstanding jobs, and workers notify on it when it reaches zero.
	 */
	private class RebuildIndex
	extends MdcAwareRunner
	{
		@Override
		@findbugs.SuppressWarnings("JLM_JSR166_UTILCONCURRENT_MONITORENTER")
		public void run()
		{
			forwardMDC();
			// A project that was already INDEXED stays searchable during the rebuild as
			// UPDATE_INDEXING; otherwise the rebuild counts as INITIAL_INDEXING.
			final IndexingState currentState = getState() == IndexingState.INDEXED ?
				IndexingState.UPDATE_INDEXING : IndexingState.INITIAL_INDEXING;
			setState(currentState);
			//resource available indicated by counter > 0
			final AtomicLong counter = new AtomicLong(0);
			// The rebuild holds one count itself, so jobs finishing early cannot bring the counter
			// to zero and end the wait before all jobs are queued.
			counter.incrementAndGet();
			try
			{
				try
				{
					for (final IndexType indexType : IndexType.values())
					{
						// If clearing fails, the error is only logged and the rebuild writes over
						// the existing documents.
						_storeIndex.getLuceneIndex(indexType).deleteAll();
					}
				}
				catch (IOException e)
				{
					logError("clearing index failed", e, LOGGER);
				}
				// Each store root's children are queued through elementChanged with the shared
				// counter; content datasets follow last.
				rebuild(getAccessStore(Store.Type.PAGESTORE), counter);
				rebuild(getAccessStore(Store.Type.MEDIASTORE), counter);
				rebuild(getAccessStore(Store.Type.CONTENTSTORE), counter);
				rebuild(getAccessStore(Store.Type.SITESTORE), counter);
				rebuild(getAccessStore(Store.Type.TEMPLATESTORE), counter);
				rebuild(getAccessStore(Store.Type.GLOBALSTORE), counter);
				rebuildContentIndex(counter);
			}
			catch (final RuntimeException e)
			{
				try
				{
					//if the index was already initialized fall back to INDEXED so the old version stays usable,
					//if it was not yet initialized it cannot be used
					setState(currentState == IndexingState.UPDATE_INDEXING ?
						IndexingState.INDEXED : IndexingState.NOT_INDEXED);
					logError("uncaught exception occurred, reindexing of project " +
						_env.getProjectId() + " failed!", e, LOGGER);
				}
				catch (final Exception supressed) //NOSONAR we're already handling an exception
				{
					logError("supressed exception " + supressed + " during handling of " + e, supressed, LOGGER);
				}
			}
			finally
			{
				//signal resource is no longer needed
				counter.decrementAndGet();
				try
				{
					// Waiting in a loop under the counter's monitor re-checks after each wakeup;
					// workers call notifyAll under the same monitor once their decrement reaches
					// zero.
					synchronized (counter)
					{
						while (counter.get() > 0)
						{
							//notify is done by the threads indexing the nodes when counter reaches zero
							counter.wait();
						}
					}
					logInfo("rebuild search index of project " + _env.getProjectId() + " finished.", LOGGER);
				}
				catch (final InterruptedException e)
				{
					// On interrupt the wait ends early, but the state and finished() handling
					// below still run.
					logWarning("rebuild search index of project " + _env.getProjectId() + " interrupted!", LOGGER);
				}
				// On success, failure or interrupt the state ends as INDEXED, unless the catch
				// block fell back to NOT_INDEXED.
				if (getState() != IndexingState.NOT_INDEXED)
				{
					setState(IndexingState.INDEXED);
				}
				_storeIndex.finished();
				clearMDC();
			}
		}

		/**
		 * Queues each element returned by getChildren with the revision the element itself
		 * reports.
		 */
		private void rebuild(final IDProvider root, final AtomicLong counter)
		{
			for (final IDProvider element : root.getChildren(IDProvider.class, true))
			{
				elementChanged(element, counter, getRevisionId(element));
			}
		}

		/**
		 * Works in two passes. First it picks one content node per (schema id, table name),
		 * keeping only tables with a single numeric key. Then it queues one indexing task per
		 * entity of each chosen table. Example for nodes of one table: A with 3 mappings and a
		 * query, then B with 5, then C with 5 and no query. B replaces A, and C replaces B on the
		 * tie.
		 */
		private void rebuildContentIndex(final AtomicLong counter)
		{
			//only the content node with the most variables is indexed
			//TODO in case of equality provide an order (sort by id, do not use complete blueprint)
			final Map<Pair<Long, String>, Content2> toVisit = new HashMap<>();
			final Store store = getAccessStore(Store.Type.CONTENTSTORE);
			for (final Content2 node : store.getChildren(Content2.class, true))
			{
				try
				{
					final TableTemplate template = node.getTemplate();
					final Schema schema = template.getSchema();
					final EntityType entityType = template.getEntityType();
					// content table must have a single numeric primary key
					final List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();
					if (keyAttributes.size() == 1 &&
						Number.class.isAssignableFrom(keyAttributes.get(0).getType()))
					{
						final String tableName = entityType.getName();
						final Pair<Long, String> key = Pair.create(schema.getId(), tableName);
						final Content2 mappedNode = toVisit.get(key);
						if (mappedNode == null)
						{
							toVisit.put(key, node);
						}
						else
						{
							final int mappedVarCount = mappedNode.getTemplate().getMappings().length;
							final int actVarCount = template.getMappings().length;
							if (actVarCount > mappedVarCount)
							{
								toVisit.put(key, node);
							}
							else if (actVarCount == mappedVarCount)
							{
								//prefer unfiltered content nodes
								if (node.getContent2Params().getQuery() == null)
								{
									toVisit.put(key, node);
								}
							}
						}
					}
				} catch (RuntimeException e)
				{
					// A node whose template or schema cannot be read is logged and skipped; the
					// remaining nodes are still considered.
					logWarning("skipping content node '" + node.getUid() + "' (id=" + node.getId() + ") of project " +
						node.getProject().getName() + " (" + node.getProject().getId() + ')', e, LOGGER);
				}
			}

			for (final Content2 node : toVisit.values()) {
				try
				{
					final TableTemplate template = node.getTemplate();
					final Schema schema = template.getSchema();
					final Session orSession = schema.getSession();
					final String tableName = template.getEntityType().getName();
					// Loads every entity of the chosen table through the schema's session and
					// queues each one.
					final EntityList entities = orSession.executeQuery(orSession.createSelect(tableName));
					final String keyPrefix = orSession.getSchema().getName() + '#';
					for (final Entity entity: entities)
					{
						final Object id = entity.getKeyValue().getValue(0);
						// Thread name example for schema S and entity 17 in project 7:
						// "StoreIndex.content[id:S#17,p:7]".
						final String threadName = NAME + ".content[id:" + keyPrefix + id + ",p:" + _env.getProjectId() + ']';
						_env.signalIndexingStarted();
						final Runnable task = () -> {
							// The lambda uses the rebuild's captured logging context, since
							// forwardMDC belongs to the enclosing RebuildIndex.
							forwardMDC();
							try
							{
								final Dataset dataset = node.getDataset(entity);
								_storeIndex.index(IndexType.DATA, dataset);
							}
							finally
							{
								//signal resource is no longer needed
								if (counter.decrementAndGet() == 0)
								{
									synchronized (counter)
									{
										counter.notifyAll();
									}
								}
								clearMDC();
							}
						};
						// Counted before submission, so the wait loop sees the task as outstanding
						// even if it has not started yet.
						counter.incrementAndGet();
						_env.getManagerProvider().getManager(ExecutionManager.class).execute(
							task, threadName, _env.getDefaultQueue());
					}
				} catch (final RuntimeException e)
				{
					// A failing table is logged; tasks already submitted for its entities still
					// run.
					logError("couldn't index content node '" + node.getUid() + "' (id=" + node.getId() + ") of project " +
						node.getProject().getName() + " (" + node.getProject().getId() + ')', e, LOGGER);

				}
			}
		}

		private void setState(final IndexingState state)
		{
			_storeIndex.setState(state);
		}
	}

	/**
	 * Turns store events into index updates. Insertions reindex the new element's parent and then,
	 * by falling through, the element itself. Releases and changes reindex the element, deletions
	 * queue delete jobs, and other operations are ignored. All updates use the event's revision.
	 */
	private class IndexUpdater
	implements EventListener<StoreEvent>
	{
		IndexUpdater()
		{
		}

		@Override
		public void onEvent(final StoreEvent event)
		{
			switch (event.getOperation())
			{
				case ELEMENT_INSERTED:
					elementChanged(getStoreElement(event.getStoreType(), event.getParentId()),
						null, event.getRevisionId());
					//no break here
				case ELEMENT_RELEASED:
				case ELEMENT_CHANGED:
					elementChanged(getStoreElement(event.getStoreType(), event.getId()),
						null, event.getRevisionId());
					break;
				case ELEMENT_DELETED:
					elementDeleted(event.getProjectId(), event.getStoreType(), event.getId());
					break;
				default:
					break;
			}
		}

		@Override
		public String toString()
		{
			return getClass().getSimpleName() + "[prj=" + _env.getProjectId() + ']';
		}
	}

	/**
	 * One indexing run for an element in one index type. Equality by type and element makes
	 * repeated requests for the same element share a JobSync.
	 */
	private final class IndexElementJob
	extends MdcAwareRunner
	{
		private final IndexType _type;
		private final IDProvider _element;
		private final long _requestRevision;
		private final AtomicLong _globalReIndexCounter;
		private JobSync _sync;

		IndexElementJob(final IndexType type, final IDProvider element, final AtomicLong globalReIndexCounter,
			final long indexRevision)
		{
			_type = type;
			_element = element;
			_requestRevision = indexRevision;

			// Null outside a full rebuild; when set, the constructor increments it and run
			// decrements it and wakes the waiter when it reaches zero.
			_globalReIndexCounter = globalReIndexCounter;
			if (_globalReIndexCounter != null)
			{
				_globalReIndexCounter.incrementAndGet();
			}
			// Uses hashCode and equals, so _type and _element must be assigned first.
			_sync = _jobSyncs.get(this);
			_sync.request();
		}

		@Override
		public void run()
		{
			forwardMDC();
			try
			{
				// Skipped runs (a later request pending, or a revision not newer than the last
				// run) still signal the environment so its started and finished counts balance.
				if (_sync.shoudIndex(_requestRevision))
				{
					_storeIndex.index(_type, _element);
					_env.signalIndexingFinished();
				}
				else
				{
					_env.signalIndexingSkipped();
				}
			}
			finally
			{
				// Removed in every outcome so waitForIndexJobs can see the job as done.
				_jobSyncs.remove(this);
				_sync = null;
				if (_globalReIndexCounter != null && _globalReIndexCounter.decrementAndGet() == 0)
				{
					synchronized (_globalReIndexCounter)
					{
						_globalReIndexCounter.notifyAll();
					}
				}
				clearMDC();
			}
		}

		@Override
		public int hashCode()
		{
			// Datasets hash by their entity's key value, other elements by their own hashCode; the
			// index type is mixed in, so DATA and MEDIA jobs for one element use different
			// JobSyncs.
			int elementHash;
			if (_element instanceof Dataset)
			{
				final KeyValue keyValue = ((Dataset) _element).getEntity().getKeyValue();
				assert keyValue != null;
				elementHash = keyValue.hashCode();
			}
			else
			{
				elementHash = _element.hashCode();
			}

			return HashCodeBuilder.hash(elementHash, _type);
		}

		@Override
		public boolean equals(final Object obj)
		{
			return obj == this || (obj instanceof IndexElementJob && isEqualTo((IndexElementJob) obj));
		}

		private boolean isEqualTo(final IndexElementJob job)
		{
			return _type == job._type && _element.equals(job._element);
		}

		@Override
		public java.lang.String toString()
		{
			return super.toString() + '{' + _type + ",id=" + _element.getId() + ",r=" + _requestRevision + '}';
		}
	}

	/**
	 * Coordination shared by equal jobs: counts pending requests and remembers the highest
	 * revision already indexed.
	 */
	private static class JobSync
	{
		private final AtomicInteger _syncCounter = new AtomicInteger(0);
		/**
		 * Starts at Long.MIN_VALUE, so the first run passes the revision check whatever its
		 * revision.
		 */
		private final AtomicLong _revisionOfLastRun = new AtomicLong(Long.MIN_VALUE);

		JobSync()
		{
		}

		public void request()
		{
			_syncCounter.incrementAndGet();
		}

		/**
		 * Only the run whose decrement brings the pending count to zero may index, and only if its
		 * revision is newer than the last indexed one. Example: three requests give count 3; the
		 * first two runs drop it to 2 and 1 and return false. The third reaches 0: with last
		 * revision 10 and request 12 it stores 12 and returns true, with request 9 it returns
		 * false.
		 */
		boolean shoudIndex(final long requestRevision)
		{
			if (_syncCounter.decrementAndGet() == 0)
			{
				long lastRunRevision;
				do
				{
					lastRunRevision = _revisionOfLastRun.get();
					//prevent triggering index jobs with older revisions than the previous run already used
					if (lastRunRevision >= requestRevision)
					{
						return false;
					}
				}
				while (!_revisionOfLastRun.compareAndSet(lastRunRevision, requestRevision));
				return true;
			}
			return false;
		}
	}

	/**
	 * Removes one element id from one index type; unlike IndexElementJob it touches no JobSync or
	 * rebuild counter.
	 */
	private class DeleteElementJob extends MdcAwareRunner
	{
		private final IndexType _type;
		private final long _id;

		DeleteElementJob(final IndexType type, final long id)
		{
			_type = type;
			_id = id;
		}

		@Override
		public void run()
		{
			forwardMDC();
			try {
				_storeIndex.delete(_type, _id);
			}
			finally
			{
				clearMDC();
			}
		}
	}

	/**
	 * On revision commits, loads the revision's metadata and reindexes each changed element with
	 * that revision id. Uncommitted elements come back null from getStoreElement and are skipped.
	 * A metadata load failure is only logged.
	 */
	private class RevisionEventListener
	implements EventListener<RevisionEvent>
	{
		@Override
		public void onEvent(final RevisionEvent event)
		{
			if (RevisionEvent.Operation.REVISION_COMMITTED == event.getOperation())
			{
				//find changed elements
				try {
					final RepositoryManager repositoryManager = _env.getManagerProvider().getManager(RepositoryManager.class);
					RevisionMetaData metaData =
						repositoryManager.getRevisionMetaData(event.getProjectId(), event.getRevision().getId());

					for (final Map.Entry<Long, Type> entry : getChangedStoreElements(metaData).entrySet())
					{
						elementChanged(getStoreElement(entry.getValue(), entry.getKey()), null, event.getRevision().getId());
					}
				}
				catch (IOException e)
				{
					logError("Error loading revision " + event.getRevision().getId() + " metadata in project " +
						_env.getProjectId(), e, LOGGER);
				}
			}
		}

		/**
		 * Keyed by node id, so duplicates collapse. Entries from the changed store elements
		 * overwrite the store type taken from files with the same id, and files with no matching
		 * store type are skipped.
		 */
		private Map<Long, Type> getChangedStoreElements(final RevisionMetaData metaData)
		{
			final Map<Long, Type> changed = new HashMap<>();
			for (final File file : metaData.getFiles())
			{
				final Type storeType = Types.getStoreType(file.getType());
				if (storeType != null)
				{
					//file.getId() is the node id
					changed.put(file.getId(), storeType);
				}
			}
			for (final BasicElementInfo element : metaData.getChangedStoreElements().keySet())
			{
				changed.put(element.getNodeId(), element.getStoreType());
			}
			return changed;
		}
	}

	/**
	 * Hands each content commit to a ContentEventHandler on the default queue. The handler's
	 * constructor, including the schema lookup, still runs in the event thread.
	 */
	private class ContentEventListener
	implements EventListener<ContentEvent>
	{
		@Override
		public void onEvent(final ContentEvent event)
		{
			_env.getManagerProvider().getManager(ExecutionManager.class).execute(
				new ContentEventHandler(event), NAME + ".content[schema:" + event.getSchemaId() +
				",p:" + event.getProjectId() + ",r:" + event.getRevisionId() + ']', _env.getDefaultQueue());
		}
	}

	private static class RevisionEventFilter
	implements EventFilter<RevisionEvent>
	{
		private static final long serialVersionUID = 0L;

		private final long _projectId;

		RevisionEventFilter(final long projectId)
		{
			_projectId = projectId;
		}

		@Override
		public EventType getType()
		{
			return EventType.REVISION;
		}

		@Override
		public boolean acceptEvent(final RevisionEvent event)
		{
			// Accepts only revision events of the project this source was initialised for.
			return event.getProjectId() == _projectId;
		}
	}

	private static class ContentEventFilter
	implements EventFilter<ContentEvent>
	{
		private static final long serialVersionUID = 0L;

		private final long _projectId;

		ContentEventFilter(final long projectId)
		{
			_projectId = projectId;
		}

		@Override
		public EventType getType()
		{
			return EventType.CONTENT;
		}

		@Override
		public boolean acceptEvent(final ContentEvent event)
		{
			// Only commit operations of this project get through.
			return event.getOperation() == ContentEvent.Operation.COMMIT && event.getProjectId() == _projectId;
		}
	}

	/**
	 * Names a node, or a dataset of a content node, to reindex as an associate. An entityId of -1
	 * means the node itself. hashCode uses only entityId and storeType, which stays consistent
	 * with equals because equals also compares both.
	 */
	private static class IndexTask
	{
		final Type storeType;
		final long nodeId;
		final long entityId;

		IndexTask(final Type storeType, final long nodeId, final long entityId)
		{
			this.storeType = storeType;
			this.nodeId = nodeId;
			this.entityId = entityId;
		}

		@Override
		public int hashCode()
		{
			return HashCodeBuilder.hash(HashCodeBuilder.hash(-23412431, entityId), storeType);
		}

		@Override
		public boolean equals(final Object obj)
		{
			return obj != null && obj.getClass() == IndexTask.class && equals((IndexTask) obj);
		}

		private boolean equals(final IndexTask task)
		{
			return this.nodeId == task.nodeId &&
				this.storeType == task.storeType &&
				this.entityId == task.entityId;
		}

		@Override
		public String toString()
		{
			return super.toString() + '{' + nodeId + ',' + storeType + ",entityId=" + entityId + '}';
		}
	}

	/**
	 * Processes one content commit: indexes changed and created entities, deletes removed ones,
	 * collects index documents that list those entities as associates, and then reindexes the
	 * collected associates in this thread. One handler serves one event and is not shared.
	 */
	private class ContentEventHandler
	extends MdcAwareRunner
	{
		private final ContentEvent _event;
		private final Map<String, Content2> _tablename2node;
		private final Schema _schema;
		private final String _keyPrefix;
		/**
		 * Content node and entity pairs already indexed during this run; queue_for_reindex skips
		 * them.
		 */
		private final Set<IndexTask> _finishedQueue;
		private final Set<IndexTask> _reindexQueue;

		private Session _session;
		private String _threadBaseName;

		ContentEventHandler(final ContentEvent event)
		{
			_event = event;
			_tablename2node = new HashMap<>();
			// Throws NullPointerException with the schema and project ids if the schema node no
			// longer exists.
			_schema = (Schema) Objects.requireNonNull(getAccessStore(Type.TEMPLATESTORE).getStoreElement(_event.getSchemaId()),
				"schema node not found id=" + _event.getSchemaId() + ", projectId=" + _event.getProjectId());
			_keyPrefix = _schema.getOrSchema().getName() + '#';
			_finishedQueue = new HashSet<>();
			_reindexQueue = new HashSet<>();
		}

		@Override
		public void run()
		{
			forwardMDC();
			// Saved so the per-entity renames in index can be reset afterwards.
			_threadBaseName = Thread.currentThread().getName();
			try
			{
				for (final Identifier identifier : _event.getChanged())
				{
					index(identifier);
				}
				for (final Identifier identifier : _event.getCreated())
				{
					index(identifier);
				}
				for (final Identifier identifier : _event.getDeleted())
				{
					// Deleted datasets are removed by key, e.g. "S#17" for schema S and entity 17.
					_storeIndex.deleteDataset(_keyPrefix + ((TemporalIdentifier) identifier).getId());
				}
				Thread.currentThread().setName(_threadBaseName);
				// The finished set only filters queue_for_reindex calls, which all happen in the
				// loops above.
				_finishedQueue.clear();
				if (!_reindexQueue.isEmpty())
				{
					if (isTraceEnabled(LOGGER))
					{
						logTrace(_threadBaseName + ", found " + _reindexQueue.size() + " associations", LOGGER);
					}
					Thread.currentThread().setName(_threadBaseName + " #" + _reindexQueue.size());
					// Associates run inline (executeConcurrent false), and the thread name carries
					// their count, e.g. " #3".
					reindexAssociates(_reindexQueue, false);
				}
				_reindexQueue.clear();
			}
			catch (final IOException | RuntimeException e)
			{
				logError(Thread.currentThread().getName() + " failure during content indexing - " + e, e, LOGGER);
			}
			finally
			{
				clearMDC();
			}
		}

		/**
		 * Each task is resolved, refreshed and then indexed only if it is not newer than the
		 * event; tasks that no longer resolve are skipped.
		 */
		private void reindexAssociates(final Collection<IndexTask> associates, final boolean executeConcurrent)
		{
			for (final IndexTask task : associates)
			{
				final IDProvider node = resolve(task);
				if (node != null)
				{
					//refresh the node, in case it links to something that has just been changed
					node.refresh();
					if (shouldIndex(node))
					{
						elementChanged(node, IndexType.DATA, null, _event.getRevisionId(), executeConcurrent);
					}
				}
			}
		}

		/**
		 * With entityId -1 the committed node itself is returned. Otherwise the node is cast to
		 * Content2 and the entity looked up by table name and id, giving null if the entity is
		 * gone.
		 */
		private IDProvider resolve(final IndexTask task)
		{
			IDProvider node = getStoreElement(task.storeType, task.nodeId);
			if (node != null && task.entityId != -1)
			{
				final Content2 content = (Content2) node;
				final String entityTypeName = content.getEntityType().getName();
				final Entity entity = getSession().find(entityTypeName, task.entityId);
				if (entity == null)
				{
					return null;
				}
				node = content.getDataset(entity);
			}
			return node;
		}

		private void index(final Identifier identifier)
		throws IOException
		{
			final String entityTypeName = identifier.getEntityTypeName();
			final long entityId = ((TemporalIdentifier) identifier).getId();
			// Example thread name for table Article, entity 17: "<base> Article#17".
			Thread.currentThread().setName(_threadBaseName + ' ' + entityTypeName + '#' + entityId);

			final Content2 node = getContentNode(_schema, entityTypeName);
			if (node != null)
			{
				final Entity entity = getSession().find(identifier);
				final Dataset dataset = node.getDataset(entity);
				if (shouldIndex(dataset))
				{
					// Queued concurrently via the three-argument elementChanged; it is then marked
					// finished so the associate pass does not index it again.
					elementChanged(dataset, null, _event.getRevisionId());
					preventMultipleIndexing(node.getId(), entityId);
					queue_associates_for_reindex(entityId);
				}
			}
			else
			{
				// With no content node for the table, the entity itself is not indexed but
				// documents associated with it are still queued.
				queue_associates_for_reindex(entityId);
			}
		}

		/**
		 * Checks if the instance has associates and queue's them for reindex.
		 * @throws IOException if the index search fails
		 */
		private void queue_associates_for_reindex(final long entityId) throws IOException
		{
			// Searches the data index for documents listing this entity as an associate and queues
			// each one.
			final BooleanQuery query = new BooleanQuery();
			query.add(isAssociatedWith(entityId), Occur.MUST);
			try (final LuceneResult result = _storeIndex.getLuceneIndex(IndexType.DATA).search(query, null, false))
			{
				final int numberOfAssociations = result.getTotalResults();
				if (numberOfAssociations > 0)
				{
					if (isTraceEnabled(LOGGER))
					{
						logTrace(Thread.currentThread().getName() + ", found " + numberOfAssociations + " associations", LOGGER);
					}
					while (result.hasNext())
					{
						queue_for_reindex(result.next());
					}
				}
			}
		}

		private TermQuery isAssociatedWith(final long entityId)
		{
			// Associates are stored as schema key prefix plus entity id, e.g. "S#17".
			return new TermQuery(new Term(IndexFields.ASSOCIATES, _keyPrefix + entityId));
		}

		private boolean shouldIndex(final IDProvider node)
		{
			if (node instanceof Dataset)
			{
				// Datasets are compared by valid-from time against the revision creation time;
				// other elements by revision id against the event's revision id. Anything newer
				// than the event is skipped.
				return getValidFrom((Dataset) node) <= _event.getRevisionCreationTime();
			}
			return getRevisionId(node) <= _event.getRevisionId();
		}

		private long getValidFrom(final Dataset dataset)
		{
			return ((TemporalIdentifier) dataset.getEntity().getIdentifier()).getValidFrom();
		}

		private void queue_for_reindex(final Document document)
		{
			// Documents from revisions after this event are ignored; the document must carry a
			// numeric "revision" field.
			final Long revisionId = Long.valueOf(document.get("revision"));
			if (revisionId <= _event.getRevisionId())
			{
				String entityId = document.get("entity");
				if (entityId != null)
				{
					// Dataset documents are queued under their parent content node with the entity
					// id; other documents are queued under their store and node id with -1.
					queue_for_reindex(Type.CONTENTSTORE, Long.parseLong(document.get("parentId")), Integer.parseInt(entityId));
				}
				else
				{
					queue_for_reindex(Type.forName(document.get(IndexFields.STORE)), Long.parseLong(document.get("nid")), -1);
				}
			}
		}

		private void queue_for_reindex(final Type storeType, final long nodeId, final int entityId)
		{
			// The HashSet drops repeated tasks, and tasks already indexed in this run are not
			// queued.
			final IndexTask reindexTask = new IndexTask(storeType, nodeId, entityId);
			if (!_finishedQueue.contains(reindexTask))
			{
			 	_reindexQueue.add(reindexTask);
			}
		}

		/**
		 * Marks a content node and one of the datasets as already indexed.
		 */
		private void preventMultipleIndexing(final long nodeId, final long entityId)
		{
			// Also removes the task from the reindex queue in case an earlier entity had queued it
			// as an associate.
			final IndexTask reindexTask = new IndexTask(Type.CONTENTSTORE, nodeId, entityId);
			_finishedQueue.add(reindexTask);
			_reindexQueue.remove(reindexTask);
		}

		private Session getSession()
		{
			// Opened on first use with getSession(false) and reused for the rest of this event.
			if (_session == null)
			{
				_session = _schema.getSession(false);
			}
			return _session;
		}

		/**
		 * Picks the content node for a table in this schema the same way as the rebuild does: most
		 * mappings wins, and on a tie a node without a query replaces the current one. Found nodes
		 * are cached per table name, while a null result is not cached, so a later call scans
		 * again. maxMappingCount starts at 0, so a first match with 0 mappings and a query is not
		 * chosen.
		 */
		private Content2 getContentNode(final Schema schema, final String entityTypeName)
		{
			Content2 result = _tablename2node.get(entityTypeName);
			if (result != null)
			{
				return result;
			}

			final Store cs2 = getAccessStore(Type.CONTENTSTORE);
			int maxMappingCount = 0;
			for (final Content2 node : cs2.getChildren(Content2.class, true))
			{
				final TableTemplate template = node.getTemplate();
				// The schema is compared by reference, so only nodes returning this exact Schema
				// instance match.
				if (node.getSchema() == schema &&
					entityTypeName.equals(template.getEntityType().getName()))
				{
					final int actualCount = template.getMappings().length;
					if (actualCount > maxMappingCount)
					{
						result = node;
						maxMappingCount = actualCount;
					}
					else if (actualCount == maxMappingCount)
					{
						//prefer unfiltered content nodes
						if (node.getContent2Params().getQuery() == null)
						{
							result = node;
						}
					}
				}
			}
			if (result != null)
			{
				_tablename2node.put(entityTypeName, result);
			}
			return result;
		}
	}

	/**
	 * Source stage over a pre-filter's element iterator; it accepts no input and ends when the
	 * iterator is exhausted.
	 */
	private static class IteratorDTOPipelineStage
	implements PipelineStage<SearchResultDTO>
	{
		private final Iterator<IDProvider> _iterator;

		private IteratorDTOPipelineStage(final Iterator<IDProvider> iterator)
		{
			_iterator = iterator;
		}

		@Override
		public boolean isRunning()
		{
			return _iterator.hasNext();
		}

		@Override
		public Collection<SearchResultDTO> read(final int maxN, final long maxT)
		{
			// Returns null once the iterator is exhausted. Otherwise it returns at least one
			// result and stops at maxN results or after maxT ms, e.g. maxN 50 and maxT 100 gives
			// up to 50 results within about 100 ms.
			if (isRunning())
			{
				final long endTime = System.currentTimeMillis() + maxT;
				final Collection<SearchResultDTO> result = new ArrayList<>();
				while (_iterator.hasNext())
				{
					final IDProvider next = _iterator.next();
					if (next instanceof Dataset)
					{
						// Datasets become content results; every other element becomes a store
						// element result.
						result.add(new ContentResultDTO((Dataset) next));
					}
					else
					{
						result.add(new StoreElementResultDTO(next));
					}
					if (result.size() >= maxN || System.currentTimeMillis() > endTime)
					{
						break;
					}
				}
				return result;
			}
			return null;
		}

		@Override
		public void start(final Collection<SearchResultDTO> data)
		{
			// As a source stage it must be started with an empty collection; any input throws.
			if (!data.isEmpty())
			{
				throw new IllegalStateException("pipeline error");
			}
		}
	}

	/**
	 * Base for jobs that run the logging context of the thread that created them. The context is
	 * copied when the job is constructed, so jobs must be built in the submitting thread.
	 */
	private abstract static class MdcAwareRunner
	implements Runnable
	{
		private final Map<String, Object> _parentMDC = ServerLogging.getCopyOfInfos();

		MdcAwareRunner()
		{
		}

		void forwardMDC()
		{
			// Called first in each run so log entries from the worker carry the submitter's
			// context.
			ServerLogging.setInfos(_parentMDC);
		}

		void clearMDC()
		{
			// Called in finally so the context does not leak to the next job on the same pooled
			// thread.
			ServerLogging.clearInfos();
		}
	}
}
