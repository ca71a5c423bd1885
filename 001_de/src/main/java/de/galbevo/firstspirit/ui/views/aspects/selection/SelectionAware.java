/*
 * Aspect registered under TYPE that lets callers read or replace a view's selection as a
 * collection of objects, register signal listeners, set a display filter and switch
 * multi-selection on or off.
 */
package de.galbevo.firstspirit.ui.views.aspects.selection;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.Collection;

public interface SelectionAware
{
	/**
	 * the aspect type
	 */
	AspectType<SelectionAware> TYPE = new AspectType<SelectionAware>() {};

	void addSelectionListener(SignalListener listener);

	void removeSelectionListener(SignalListener listener);

	Collection<Object> getSelection();

	void setSelection(Collection<Object> selection);

	void setDisplayFilter(Filter<Object> filter);

	void setMultiSelectionEnabled(boolean enabled);
}
