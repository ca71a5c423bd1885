/*
 * List model that fills itself in blocks of BLOCK_SIZE from a DataStream. While the stream still
 * has entries, getSize counts one extra row, and asking for that row triggers loadMore. loadMore
 * reads the next block on the shared single-thread Executor and appends it on the event dispatch
 * thread, telling listeners about loading state and progress. The _busy flag allows one load at a
 * time per model. Closing the stream is queued on the same executor, after any reads already
 * submitted.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.PausableExecutorService;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractListModel;

/**
 * Basic model for result-entries, used to lazy load the individual elements by a ReportPlugin-API::DataStream.
 * To get the results, a dedicated ExecutorService is used.
 *
 */
@SuppressWarnings("serial")
class ResultListModel<T> extends AbstractListModel<T> implements ResultList.ResultListModel<T>
{
	public static interface ModelListener
	{
		public void onLoading(boolean loading);
		public void onProgress(int i, int total);
	}

	/**
	 * Shared by all models, so reads and closes of every stream run one after another.
	 */
	static final ExecutorService Executor = PausableExecutorService.Executors.newSingleThreadExecutor();

	static final int BLOCK_SIZE = 10;

	private final DataStream<T> _dataStream;

	private final List<T> _data;
	private final AtomicBoolean _busy = new AtomicBoolean(false);
	private final List<ModelListener> _listener;

	ResultListModel(final DataStream<T> dataStream)
	{
		super();
		_dataStream = dataStream;
		_data = new ArrayList<T>();
		_listener = new ArrayList<ModelListener>();
	}

	public void addListener(final ModelListener listener)
	{
		_listener.add(listener);
	}

	private void notifyLoading(boolean loading)
	{
		for (final ModelListener listener : new ArrayList<ModelListener>(_listener))
		{
			listener.onLoading(loading);
		}
	}

	private void notifyProgress(int i, int total)
	{
		for (final ModelListener listener : new ArrayList<ModelListener>(_listener))
		{
			listener.onProgress(i, total);
		}
	}

	@Override
	public int getSize()
	{
		// Example: with 10 entries loaded and the stream reporting more, the size is 11. Row 10 is
		// the extra row, which getElementAt answers with null while it starts a load.
		if (_dataStream.hasNext())
		{
			return _data.size() + 1;
		}
		else
		{
			return _data.size();
		}
	}

	@Override
	public int indexOf(final T object)
	{
		return _data.indexOf(object);
	}

	@Override
	public T getElementAt(final int index)
	{
		if (index < _data.size())
		{
			return _data.get(index);
		}
		if (_dataStream.hasNext())
		{
			loadMore();
		}
		return null;
	}

	/**
	 * Runs the callback once the first block reports entries, or when loading ends without any. It
	 * runs the callback at once if the stream has nothing more or a load is already in progress.
	 */
	public void init(final Runnable callback)
	{
		if (_dataStream.hasNext())
		{
			final InitCallback initCallback = new InitCallback(callback);
			_listener.add(initCallback);
			final boolean success = loadMore();
			if (!success)
			{
				initCallback.invoke();
			}
		}
		else
		{
			callback.run();
		}
	}

	private boolean loadMore()
	{
		// A caller arriving while a load runs gets false and starts nothing.
		if (!_busy.compareAndSet(false, true))
		{
			return false;
		}

		notifyLoading(true);
		Executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final int total = _dataStream.getTotal();
					// Runs on the executor thread with the count before this block is read.
					notifyProgress(_data.size(), total);

					final List<T> result = _dataStream.getNext(BLOCK_SIZE);
					EventDispatchThreadHelper.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								final int modelSize = _data.size() + 1;
								fireIntervalRemoved(this, modelSize, modelSize);
								_data.addAll(result);
								final int added = result.size();
								final int size = _data.size();
								fireIntervalAdded(this, size - added, size);
								notifyProgress(size, total);
							}
							finally
							{
								// Reset in finally, so a failure while applying the block still
								// ends the busy state and lets later loads start.
								_busy.set(false);
								notifyLoading(false);
							}
						}
					});
				}
				catch (final Throwable e)
				{
					// If the stream read fails, busy is reset and loading ends, so later loads can
					// start.
					Logging.logError("Request failed!", e, ResultListModel.class);
					EventDispatchThreadHelper.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							_busy.set(false);
							notifyLoading(false);
						}
					});
				}
			}
		});
		return true;
	}

	public void close()
	{
		Executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				_dataStream.close();
			}
		});
	}

	/**
	 * Bridges listener events to the init callback, and removes itself from the listeners when
	 * invoked.
	 */
	private class InitCallback implements ModelListener
	{
		private final Runnable _callback;

		InitCallback(final Runnable callback)
		{
			_callback = callback;
		}

		@Override
		public void onLoading(final boolean loading)
		{
			if (!loading)
			{
				invoke();
			}
		}

		@Override
		public void onProgress(final int i, final int total)
		{
			if (i > 0)
			{
				invoke();
			}
		}

		public void invoke()
		{
			_callback.run();
			_listener.remove(this);
		}
	}
}
