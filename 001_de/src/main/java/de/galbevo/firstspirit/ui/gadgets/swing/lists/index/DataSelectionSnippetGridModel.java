/*
 * Loads entries from a data stream into a list in blocks of 20 and serves them to a snippet grid,
 * handing all display values to an IndexSnippetProvider. While the stream has more entries, the
 * model reports one extra placeholder slot. Reading that slot returns null and queues a fetch of
 * the next block through GuiUtil.execute. Listeners are notified once that block has been added.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;
import de.galbevo.firstspirit.ui.common.swing.snippet.AbstractSnippetGridModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;

/**
 * Generic data selection model, loading data block-wise from a data stream.
 */
class DataSelectionSnippetGridModel<D> extends AbstractSnippetGridModel<D> {
	
	/*
	 * Number of entries fetched from the data stream at once.
	 */
	private static final int BLOCK_SIZE = 20;

	private final IndexSnippetProvider<D> _snippetProvider;
	private final List<D> _data;

	/**
	 * Makes sure only one fetch task is queued at a time. The task sets it back to false when it
	 * finishes, whether or not it added entries.
	 */
	private final AtomicBoolean _loading;
	private DataStream<D> _dataStream;

	DataSelectionSnippetGridModel(
			final DataAccessSession<D> session,
			final DataStream<D> dataStream,
			final Language displayLanguage) {
		_snippetProvider = new IndexSnippetProvider<>(session, displayLanguage);

		_data = new ArrayList<>();
		_loading = new AtomicBoolean();

		load(dataStream);
	}
	
	/**
	 * Loads data into the model.
	 */
	public void load(final DataStream<D> dataStream) {
		// The model is reset before listeners are notified, so they see the emptied list before
		// the first block arrives.
		reset(dataStream);
		notifyLoad();
		fetchData(BLOCK_SIZE);
	}
	
	public synchronized void reset(final DataStream<D> dataStream){
		// The old stream is closed only when a different stream is passed in. Passing the same
		// stream again keeps it open and only clears the loaded entries.
		if(_dataStream != null && _dataStream != dataStream) {
			_dataStream.close();
		}
		
		_data.clear();
		_dataStream = dataStream;
	}

	private void fetchData(final int block) {
		// If a fetch is already pending, this request is dropped. A later get past the loaded
		// entries asks again.
		if (_loading.compareAndSet(false, true)) {
			GuiUtil.execute(new Runnable() {
				@Override
				public void run() {
					if (fetchNext(block)) {
						notifyLoad();
					}
					_loading.set(false);
				}
			});
		}
	}

	private synchronized boolean fetchNext(int block) {
		// Returns false when the stream is exhausted or the block added nothing; in that case no
		// load notification follows.
		return _dataStream.hasNext() && _data.addAll(_dataStream.getNext(block));
	}

	@Override
	public synchronized int size() {
		// Example: 20 entries are loaded and the stream has more, so size is 21. get(20) returns
		// null and starts fetching the next block.
		if (_dataStream.hasNext()) {
			return _data.size() + 1;
		}
		return _data.size();
	}

	@Override
	public synchronized D get(final int index) {
		if (index < _data.size()) {
			return _data.get(index);
		}
		if (_dataStream.hasNext()) {
			fetchData(BLOCK_SIZE);
		}
		return null;
	}

	@Override
	public synchronized int indexOf(final D object) {
		return _data.indexOf(object);
	}

	@Override
	public Icon getIcon(final D object) {
		return _snippetProvider.getIcon(object);
	}

	@Override
	public Icon getThumbnail(final D object) {
		return _snippetProvider.getThumbnail(object);
	}
	
	@Override
	public String getHeader(final D object) {
		return _snippetProvider.getHeader(object);
	}

	@Override
	public String getExtract(final D object) {
		return _snippetProvider.getExtract(object);
	}

	@Override
	public int getFontStyle(final D object) {
		return _snippetProvider.getFontStyle(object);
	}

	@Override
	public Color getForeground(final D object) {
		return _snippetProvider.getForeground(object);
	}

	@Override
	public Color getBorderColor(final D object) {
		return _snippetProvider.getBorderColor(object);
	}

	@Override
	public Color getCornerColor(final D object) {
		return null;
	}

}
