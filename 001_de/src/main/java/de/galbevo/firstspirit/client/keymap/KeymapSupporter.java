package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.util.ConcurrentLinkedList;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;

/**
 * Singleton, that stores all installed {@link KeymapSupport}s, and ensures a proper life-cycle, by removing
 * collected {@link KeymapSupport}s.
 *
 */
public enum KeymapSupporter {

	/**
	 * Singleton.
	 */
	INSTANCE;

	static {
		// create a daemon thread that performs the cleanup of KeymapSupports
		final Runnable evictor = new KeymapSupportTearDown();
		// The evictor must be a daemon so it never keeps the JVM alive. The enum constant is built
		// before this block runs, so the thread always sees a non-null INSTANCE and its queue.
		final Thread thread = new Thread(evictor, "KeymapSupportEvictor");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * References collected {@link JComponent}s, so that the {@link KeymapSupportTearDown}-Thread can remove
	 * the corresponding {@link KeymapSupportEntry}.
	 *
	 * @see KeymapSupportTearDown
	 */
	private final transient ReferenceQueue<JComponent> _referenceQueue = new ReferenceQueue<JComponent>();

	/**
	 * Stores all installed {@link KeymapSupportEntry}s.
	 */
	private final transient ConcurrentLinkedList<KeymapSupportEntry> _entries = new ConcurrentLinkedList<KeymapSupportEntry>();

	/**
	 * Adds a new {@link KeymapSupportEntry}. The supplied component will be referenced with a {@link WeakComponentReference}, so that
	 * it can be removed, when the supplied component was removed.
	 *
	 * @param component the component the {@link KeymapSupport} is installed.
	 * @return a newly created {@link KeymapSupport} instance.
	 *
	 * @see WeakComponentReference
	 */
	public static KeymapSupport support(final JComponent component) {
		// Each call creates a new entry, even for a component that already has one.
		return INSTANCE.add(component);
	}

	/**
	 * @return the number of installed {@link KeymapSupport}s.
	 */
	static int getKeymapSupportCount() {
		return INSTANCE.size();
	}

	private KeymapSupport add(final JComponent component) {
		final KeymapSupport keymapSupport = new KeymapSupport(component);
		final KeymapSupportEntry entry = new KeymapSupportEntry(keymapSupport, component);
		// The list holds the entry strongly, and the entry holds its WeakComponentReference, so
		// the reference stays reachable until the collector enqueues it.
		_entries.add(entry);
		return keymapSupport;
	}

	/**
	 * Removes the supplied {@link KeymapSupportEntry} and tears down its {@link KeymapSupport}.
	 *
	 * @param entry the {@link KeymapSupportEntry} to remove.
	 */
	private void remove(final KeymapSupportEntry entry) {
		// The entry can only be removed once, so tearDown runs at most once per entry.
		if (_entries.remove(entry)) {
			entry.getKeymapSupport().tearDown();
		}
	}

	private int size() {
		return _entries.size();
	}

	/**
	 * Stores a {@link KeymapSupport} with its corresponding {@link JComponent}.
	 */
	private static class KeymapSupportEntry {

		/**
		 * The key map support.
		 */
		private final KeymapSupport _support;

		/**
		 * The reference of the key map supports corresponding {@link JComponent}.
		 */
		private final WeakComponentReference _component;

		private KeymapSupportEntry(final KeymapSupport support, final JComponent component) {
			_support = support;
			// This registers the component with the singleton's reference queue. The reference
			// keeps a back-pointer to this entry so the evictor can find it.
			_component = new WeakComponentReference(component, this);
		}

		public KeymapSupport getKeymapSupport() {
			return _support;
		}

		@Override
		public String toString() {
			// Prints "null" for the component once it has been collected.
			return "KeymapSupportEntry{" + _component.get() + "}@" + hashCode();
		}
	}

	/**
	 * Keeps track of installed {@link JComponent}s, where {@link KeymapSupport} were installed, for the {@link KeymapSupportTearDown}-Thread
	 * can remove installed {@link KeymapSupport}s {@link javax.swing.Action}s, when the corresponding
	 * {@link JComponent}s have been removed.
	 */
	private static class WeakComponentReference extends WeakReference<JComponent> {

		private final KeymapSupportEntry _entry;

		/**
		 * Creates a new instance of {@link WeakComponentReference}.
		 *
		 * @param referent the {@link JComponent} that needs to be observed.
		 * @param entry    the component's {@link KeymapSupportEntry}.
		 */
		private WeakComponentReference(final JComponent referent, final KeymapSupportEntry entry) {
			super(referent, INSTANCE._referenceQueue);
			_entry = entry;
		}

		private void tearDown() {
			INSTANCE.remove(_entry);
		}
	}

	/**
	 * Blocks and waits for {@link WeakComponentReference}s to appear in the reference queue of the singleton {@link KeymapSupporter}. If such a
	 * {@link WeakComponentReference} is found, the referenced {@link JComponent} has been
	 * removed. In that case, the {@link KeymapSupport} is removed from its collected {@link KeymapSupport}s.
	 */
	private static class KeymapSupportTearDown implements Runnable {

		@Override
		public void run() {
			try {
				while (true) {
					// Blocks until the collector enqueues a reference. Only
					// WeakComponentReferences are acted upon.
					final Reference<? extends JComponent> entry = INSTANCE._referenceQueue.remove();
					if (entry instanceof WeakComponentReference) {
						((WeakComponentReference) entry).tearDown();
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and ends the loop, so no further entries are torn
				// down after an interrupt.
				Thread.currentThread().interrupt();
			}
		}
	}
}
