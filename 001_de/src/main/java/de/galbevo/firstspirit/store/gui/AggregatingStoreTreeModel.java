package de.galbevo.firstspirit.store.gui;

import java.util.Enumeration;
import java.util.List;

/**
 * Aggregates multiple {@link ChildTreeModel}s.
 */
@SuppressWarnings("UnusedDeclaration, rawtypes, unchecked")
public class AggregatingStoreTreeModel extends MultiTreeModel {
	/**
	 * Constructs a new tree model containing the given child models.
	 *
	 * @param root an arbitrary object to be this model's root node
	 * @param childTreeModels each of the child models will get this model as their parent model
	 */
	public AggregatingStoreTreeModel(final Object root, final List<ChildTreeModel> childTreeModels) {
		super(root, childTreeModels);
	}

	/**
	 * Adds the given object as child model if it is a {@link ChildTreeModel}, otherwise reports it.
	 *
	 * @param o the model to be added
	 */
	public final void addChildModel(Object o) {
		if (o instanceof ChildTreeModel) {
			addModel((ChildTreeModel) o);
		} else {
			// Anything that is not a ChildTreeModel, including null, is not added; only a stack
			// trace is printed and the call returns normally.
			new Exception("cannot add " + o + " [" + (o == null ? "null" : o.getClass().getName()) + "]").printStackTrace();
		}
	}

	/**
	 * @deprecated Use {@link #getNodeEnumeration(Object)}
	 */
	@Deprecated
	public Enumeration preorderEnumeration(Object root) {
		return getNodeEnumeration(root);
	}

	/**
	 * Delegates to fireNodeChangeEvent, which falls back to a structure change of the parent when
	 * the node's index cannot be found.
	 */
	public void nodeChanged(final Object node) {
		fireNodeChangeEvent(node);
	}
}
