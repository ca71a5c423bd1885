/*
 * Fixed HistoryCapable whose create factory stores one flag, which isHistorical then returns
 * unchanged for the whole lifetime of the instance.
 */
package de.galbevo.firstspirit.ui.views.aspects;

/**
 * Simple default
 * {@link de.galbevo.firstspirit.ui.views.aspects.HistoryCapable Historical} implementation.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DefaultHistoryCapable implements HistoryCapable {
	private final boolean _capable;

	private DefaultHistoryCapable(final boolean capable) {
		_capable = capable;
	}

	// Only way to build an instance, since the constructor is private; callers receive the
	// HistoryCapable interface type, not this class.
	public static HistoryCapable create(final boolean capable) {
		return new DefaultHistoryCapable(capable);
	}

	@Override
	public boolean isHistorical() {
		return _capable;
	}
}
