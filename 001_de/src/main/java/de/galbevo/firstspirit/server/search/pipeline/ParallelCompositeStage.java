/*
 * Merges the outputs of several stages into one stream ordered by a comparator. Each stage is
 * wrapped in a BufferedPipelineStage, which pulls up to ten elements at a time. A background
 * ResultReader thread repeatedly takes the smallest buffered head among all stages and appends it
 * to a shared blocking queue. read() first tells the reader how many elements are wanted and by
 * when, then drains that queue on the calling thread until the deadline passes or the reader has
 * nothing more to deliver.
 */
package de.galbevo.firstspirit.server.search.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ParallelCompositeStage<T> implements PipelineStage<T> {

	private final ResultReader _reader;
	private final List<BufferedPipelineStage<T>> _stages;

	public ParallelCompositeStage(final Comparator<T> comparator, final PipelineStage<T>... stages) {
		if (stages.length == 0) {
			throw new IllegalArgumentException("no stages defined!");
		}

		// One reader serves every stage and keeps its queue across read() calls, so elements left
		// over from one call are returned by a later one.
		_reader = new ResultReader(comparator);
		_stages = new ArrayList<BufferedPipelineStage<T>>();
		for(PipelineStage<T> stage : stages) {
			_stages.add(new BufferedPipelineStage<T>(stage));
		}
	}

	@Override
	public boolean isRunning() {
		for(BufferedPipelineStage<T> stage : _stages) {
			if(stage.isRunning()) {
				return true;
			}
		}
		if(!_reader._queue.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public Collection<T> read(int maxN, long maxT) {
		// Must come before polling, because it sets the target count and deadline and starts the
		// reader thread if none is running.
		this._reader.request(maxN, maxT);

		final List<T> result = new ArrayList<T>();
		final long endTime = System.currentTimeMillis() + maxT;
		while(_reader.hasNext()) {
			long restT = endTime - System.currentTimeMillis();
			if(restT <= 0) {
				break;
			}

			// This returns null when nothing arrived within the remaining time, so the loop simply
			// checks the deadline again.
			T next = _reader.next(restT);
			if(next == null) {
				continue;
			}

			result.add(next);
		}

		// An empty list means results may still come, while null means every stage is drained and
		// the queue is empty.
		if(result.isEmpty() && !_reader.hasNext()) {
			return null;
		}

		return result;
	}

	@Override
	public void start(Collection<T> data) {
		for(BufferedPipelineStage<T> stage : _stages) {
			stage.start(data);
		}
	}

	private class ResultReader implements Runnable {

		private final LinkedBlockingQueue<T> _queue;
		private final Comparator<T> _comparator;
		private Thread _requestThread;
		private int _requestCount;
		private long _requestTimeout;

		ResultReader(final Comparator<T> comparator) {
			this._comparator = comparator;
			this._queue = new LinkedBlockingQueue<T>();
		}

		@Override
		public void run() {
			// Runs on its own thread and stops when the request is met, all stages are drained, or
			// the request deadline passes. request() starts a new thread only if the old one has
			// left this loop.
			while(proceed()) {
				// The stage whose head compares lowest wins. With natural ordering and heads 3 and
				// 5, the stage holding 3 is chosen.
				BufferedPipelineStage<T> topStage = null;

				for(BufferedPipelineStage<T> stage : _stages) {
					final T peek = stage.peek();
					if(peek == null) {
						continue;
					}

					if(topStage == null) {
						topStage = stage;
						continue;
					}

					// find the top element, if an element can be compared with compare(element, top) < 0 it is the new top element
					final int compareResult = _comparator.compare(peek, topStage.peek());
					if(compareResult < 0) {
						topStage = stage;
					}
				}

				if(topStage != null) {
					// Stages that have no head right now (either finished or currently empty) are
					// skipped.
					final T top = topStage.poll();
					// The offer and the count update are done under the same lock as request() and
					// proceed(), so a new request sees a count that matches the queue.
					synchronized(this) {
						_queue.offer(top);
						_requestCount--;
					}
				}
			}
		}

		private synchronized boolean proceed() {
			// Continues only while some stage can still yield elements, fewer than the requested
			// number have been queued, and the deadline has not passed.
			if(isAlive() && _requestCount > 0 && System.currentTimeMillis() < _requestTimeout) {
				return true;
			}
			_requestThread = null;
			return false;
		}

		public synchronized void request(int maxN, long maxT) {
			// Elements already queued count toward the request. For example, with maxN 10 and 4
			// elements waiting, the reader only fetches 6 more.
			this._requestCount = maxN - _queue.size();
			this._requestTimeout = System.currentTimeMillis() + maxT;
			if(this._requestThread == null || !this._requestThread.isAlive()) {
				this._requestThread = new Thread(this, "ParallelCompositeStage-ResultReader");
				this._requestThread.start();
			}
		}

		public T next(long timeout) {
			try {
				return _queue.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return null;
			}
		}

		public boolean hasNext() {
			// Reports more data as long as something is queued or at least one stage has not yet
			// returned null.
			return !_queue.isEmpty() || isAlive();
		}

		private boolean isAlive() {
			for(BufferedPipelineStage<T> stage : _stages) {
				if(stage.isAlive()) {
					return true;
				}
			}
			return false;
		}

	}

	private static class BufferedPipelineStage<T> {

		private static final int TUPLE = 10;

		private final PipelineStage<T> _stage;
		private final ConcurrentLinkedQueue<T> _buffer;
		/**
		 * Set to false once the wrapped stage returns null from read(). It is volatile because the
		 * reader thread writes it and the caller's thread reads it.
		 */
		private volatile boolean _alive;

		private BufferedPipelineStage(final PipelineStage<T> _stage) {
			this._stage = _stage;
			this._buffer = new ConcurrentLinkedQueue<T>();
			this._alive = true;
		}

		public boolean isRunning() {
			return this._stage.isRunning() || !this._buffer.isEmpty();
		}

		public boolean isAlive() {
			return this._alive;
		}

		public T peek() {
			// If the buffer was empty and the stage returned an empty list, the buffer is still
			// empty and this returns null even though the stage is alive.
			if(fillBuffer()) {
				return null;
			}
			return this._buffer.peek();
		}

		public T poll() {
			if(fillBuffer()) {
				return null;
			}
			return this._buffer.poll();
		}

		/**
		 * Refills the empty buffer from the stage.
		 *
		 * @return true if the buffer is empty and the stage is finished
		 */
		private boolean fillBuffer() {
			// Once the wrapped stage has returned null, it is not read again until it is started anew.
			if(_buffer.isEmpty() && !_alive) {
				return true;
			}
			if(_buffer.isEmpty()) {
				// The time limit is half of Long.MAX_VALUE, so a stage that adds it to the current
				// time to get a deadline does not overflow.
				final Collection<T> result = _stage.read(TUPLE, Long.MAX_VALUE / 2);
				if(result != null) {
					_buffer.addAll(result);
				} else {
					_alive = false;
				}
			}
			return false;
		}

		public void start(Collection<T> data) {
			_stage.start(data);
			// Marks the stage as live again so a finished stage can be read from once more after
			// it is restarted.
			_alive = true;
		}

	}

}
