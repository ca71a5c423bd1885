/*
 * Describes an image by its source of type S and lets a Consumer turn that source into a result:
 * supply hands the source to the consume overload for its kind and returns what that overload
 * gives.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.mediastore.Media;

import javax.swing.Icon;

public interface Image<S> {

	S getSource();

	<O> O supply(Consumer<O> consumer) throws ConsumptionException;

	/**
	 * Every source type returns {@code null} by default; subclasses override the sources they handle.
	 */
	abstract class Consumer<O> {

		@SuppressWarnings("unused")
		public O consume(final Icon icon) {
			return null;
		}
		@SuppressWarnings("unused")
		public O consume(final Media media) {
			return null;
		}
		@SuppressWarnings("unused")
		public O consume(final String url) {
			return null;
		}

	}

	/**
	 * Unchecked, so supply can report a failed consumption through its cause without a checked
	 * throws clause.
	 */
	class ConsumptionException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ConsumptionException(final Throwable cause) {
			super(cause);
		}

	}

}
