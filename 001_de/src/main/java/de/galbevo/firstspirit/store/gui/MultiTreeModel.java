package de.galbevo.firstspirit.store.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.store.gui.view.AbstractTreeModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * This class is able to aggregate multiple {@link ChildTreeModel}s. All the models inside
 * an object will each represent one subtree of the complete model and they all are only able to
 * access methods which are declared as public in the model class.
 *
 * Nodes of these models must not be repeated in the complete tree. A second occurrence of a node
 * will destroy the functionality of the model class completely.
 *
 * This means, that a child model '{@code A -> [B->C] }' and a parent model '{@code A}',
 * which has the same child {@code B}, will make {@code C} unavailable!
 *
 * This class may also be used for the implementation of a {@link TreeModel} which should use subtree models
 * like an generic {@link TreeModel}.
 *
 */
@SuppressWarnings({"rawtypes", "UnusedDeclaration"})
public class MultiTreeModel
	extends AbstractTreeModel
	implements TreeModelListener
{

	private final List<ChildTreeModel> _models;
	private Object _root;

	/**
	 * Constructs a model from several subtree models.
	 *
	 * @param root the tree's new root node.
	 * @param childTreeModels subtree models will be added to this model.
	 */
	public MultiTreeModel(final Object root, final List<ChildTreeModel> childTreeModels)
	{
		_root = root;
		// A LinkedList is used, so the index loops below make each get(i) a linear walk.
		_models = new LinkedList<ChildTreeModel>();
		if (childTreeModels != null)
		{
			for (final Iterator i = childTreeModels.iterator(); i.hasNext(); )
			{
				ChildTreeModel model = (ChildTreeModel)i.next();
				// Null entries in the given list are skipped. Each kept model is given this model
				// as parent and listener before any events are fired.
				if (model != null)
				{
					_models.add(model);
					model.setParentModel(this);
					model.addTreeModelListener(this);
				}
			}
		}
	}

	/**
	 * Constructs a new tree model with the given root.
	 *
	 * @param root an arbitrary object to be this model's root node
	 */
	public MultiTreeModel(final Object root)
	{
		this(root, null);
	}

	/**
	 * Exchanges one sub model with a replacement.
	 *
	 * @param oldModel the old model to be replaced.
	 * @param newModel the replaced model.
	 */
	public void exchangeModel(final ChildTreeModel oldModel,
		final ChildTreeModel newModel)
	{
		for (int i = 0; i < _models.size(); i++)
		{
			if (_models.get(i) == oldModel)
			{
				// The old model is matched by identity, not by equals. Its listener is detached
				// before the model is removed or replaced.
				oldModel.removeTreeModelListener(this);
				if (newModel == null)
				{
					_models.remove(i);
				}
				else
				{
					_models.set(i, newModel);
					newModel.setParentModel(this);
					newModel.addTreeModelListener(this);
				}
				fireNodeStructureChanged(getRoot());
				return;
			}
		}
	}

	/**
	 * Removes a sub model.
	 *
	 * @param forModel the model to be removed.
	 */
	public void removeModel(final ChildTreeModel forModel)
	{
		exchangeModel(forModel, null);
	}

	/**
	 * adds an additional model to this treemodel
	 *
	 * @param model the new childmodel to be added
	 */
	public void addModel(final ChildTreeModel model)
	{
		if (model != null)
		{
			this._models.add(model);
			model.setParentModel(this);
			model.addTreeModelListener(this);
			fireNodeStructureChanged(getRoot());
		}
	}

	/**
	 * inserts a new model to this model,
	 * it is inserted after the entry of <code>previousModel</code>
	 *
	 * @param newModel the new model to be inserted
	 * @param previousModel the model to insert after
	 */
	public void insertModel(final ChildTreeModel newModel, final ChildTreeModel previousModel)
	{
		if (newModel != null)
		{
			if (previousModel != null)
			{
				// If previousModel is not contained, indexOf returns -1, so the new model is
				// inserted at position 0.
				int i = _models.indexOf(previousModel);
				_models.add(i + 1, newModel);
			}
			else
			{
				_models.add(0, newModel);
			}
			newModel.setParentModel(this);
			newModel.addTreeModelListener(this);
			fireNodeStructureChanged(getRoot());
		}
	}

	/**
	 * Exchanges this model's root.
	 *
	 * @param newRoot the tree's root is replaced by this object.
	 */
	public void exchangeRoot(final Object newRoot)
	{
		this._root = newRoot;
		fireNodeStructureChanged(this._root);
	}

	@Override
	public Object getRoot()
	{
		return _root;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	// Models that report isVisible() false are removed for good, not just hidden. This runs before
	// each structure-change event.
	private void checkChildModels()
	{
		for (final Iterator<ChildTreeModel> iterator = _models.iterator(); iterator.hasNext(); )
		{
			ChildTreeModel model = iterator.next();
			if (!model.isVisible())
			{
				iterator.remove();
			}
		}
	}

	@Override
	public Object getChild(final Object parent, int index)
	{
		if (index < 0)
		{
			return null;
		}
		// Root children are the non-null roots of the sub models, counted in model order. If the
		// index is past them, the lookup falls through to getModelForNode(_root).
		if (parent == _root)
		{
			for (int i = 0; i < _models.size(); i++)
			{
				Object child = getRootAt(i);
				if (child != null)
				{
					if (index == 0)
					{
						return child;
					}
					index--;
				}
			}
		}
		ChildTreeModel model = getModelForNode(parent);
		if (model == null)
		{
			return null;
		}
		return model.getChild(parent, index);
	}

	@Override
	public int getChildCount(final Object parent)
	{
		if (parent == _root)
		{
			int count = 0;
			for (int i = 0; i < _models.size(); i++)
			{
				Object root = null;

				// models whose root is not accessible are dropped
				try
				{
					// A model whose root access fails is removed while iterating, and i is stepped
					// back so the next model is not skipped.
					root = getRootAt(i);
				}
				catch (AccessSecurityException e)
				{
					_models.remove(i);
					i--;
				}

				if (root != null)
				{
					count++;
				}
			}
			return count;
		}
		ChildTreeModel model = getModelForNode(parent);
		if (model == null)
		{
			return 0;
		}
		return model.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(final Object node)
	{
		// The root and unknown nodes are never leaves. Nodes are looked up by the first model that
		// claims them, so a node shared by two models resolves to the first one.
		if (node != _root)
		{
			for (int i = 0; i < _models.size(); i++)
			{
				ChildTreeModel treeModel = _models.get(i);
				if (treeModel.containsNode(node))
				{
					return treeModel.isLeaf(node);
				}
			}
		}
		return false;
	}

	@Override
	public int getIndexOfChild(final Object parent, final Object child)
	{
		if (parent == _root)
		{
			int index = 0;
			for (int i = 0; i < _models.size(); i++)
			{
				Object root = getRootAt(i);
				if (root != null)
				{
					// Root children are matched with equals here, while getChild and the other
					// methods compare the root by identity.
					if (root.equals(child))
					{
						return index;
					}
					index++;
				}
			}
			return -1;
		}
		ChildTreeModel model = getModelForNode(parent);
		if (model == null)
		{
			return -1;
		}
		return model.getIndexOfChild(parent, child);
	}

	/**
	 * Returns the count of stored sub models.
	 *
	 * @return the count of sub models.
	 */
	public int getModelsCount()
	{
		return _models == null ? 0 : _models.size();
	}

	/**
	 *
	 * @param i the index of the model to get.
	 * @return the model stored at the given index.
	 */
	public ChildTreeModel getModelAt(final int i)
	{
		return _models.get(i);
	}

	/**
	 * Returns the root contained in the {@link ChildTreeModel} stored at
	 * the given index inside this model.
	 *
	 * @param index the index of the model to be asked for a root.
	 * @return the root of the sub model at the given index.
	 */
	public Object getRootAt(final int index)
	{
		return getModelAt(index).getRoot();
	}

	/**
	 * Returns the sub model which is able to handle the given node.
	 *
	 * @param findNode the node to be found.
	 * @return the model which contains the given node or null.
	 */
	public ChildTreeModel getModelForNode(final Object findNode)
	{
		for (int i = 0; i < _models.size(); i++)
		{
			if (_models.get(i).containsNode(findNode))
			{
				return _models.get(i);
			}
		}
		return null;
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e)
	{
		final Object[] path = e.getPath();
		// Events from child models start at the child's root. The aggregate root is prepended so
		// the listeners receive full paths. The numbers passed to fireTreeEvent are 0 removed, 1
		// inserted, 2 changed and 3 structure changed.
		if (e.getPath()[0] != _root)
		{
			e = new TreeModelEvent(e.getSource(), getPath(_root, path), e.getChildIndices(),
				e.getChildren());
		}
		fireTreeEvent(2, e);
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e)
	{
		final Object[] path = e.getPath();
		if (e.getPath()[0] != _root)
		{
			e = new TreeModelEvent(e.getSource(), getPath(_root, path), e.getChildIndices(),
				e.getChildren());
		}
		fireTreeEvent(1, e);
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e)
	{
		final Object[] path = e.getPath();
		if (e.getPath()[0] != _root)
		{
			e = new TreeModelEvent(e.getSource(), getPath(_root, path), e.getChildIndices(),
				e.getChildren());
		}
		fireTreeEvent(0, e);
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e)
	{
		final Object[] path = e.getPath();
		// A structure event with no path is treated as a change of the whole tree from the
		// aggregate root.
		if (path == null)
		{
			e = new TreeModelEvent(e.getSource(), getPath(_root));
		}
		else
		{
			if (e.getPath()[0] != _root)
			{
				e = new TreeModelEvent(e.getSource(), getPath(_root, path), e.getChildIndices(),
					e.getChildren());
			}
		}
		fireTreeEvent(3, e);
	}

	/**
	 * Fires a node change event on the given node of this model.
	 *
	 * @param node the given node
	 */
	public void fireNodeChangeEvent(final Object node)
	{
		final Object parent = getParent(node);
		final TreePath parentPath = getPath(parent);
		final int index = getIndexOfChild(parent, node);
		// If the node cannot be found under its parent, a structure change of the parent is fired
		// instead.
		if (index != -1)
		{
			fireTreeEvent(2, new TreeModelEvent(this, parentPath, new int[]{index},
				new Object[]{node}));
		}
		else
		{
			fireTreeEvent(3, new TreeModelEvent(this, parentPath));
		}
	}

	/**
	 * Fires a node structure change event on the given node of this model.
	 *
	 * @param node the given node
	 */
	public void fireNodeStructureChanged(final Object node)
	{
		checkChildModels();
		fireTreeEvent(3, new TreeModelEvent(this, getPath(node)));
	}

	/**
	 * Fires a node remove event.
	 *
	 * @param parent of the node
	 * @param child to be removed
	 * @param indexOfChild the child's index
	 */
	public void fireNodeRemoved(final Object parent, final Object child, final int indexOfChild)
	{
		fireTreeEvent(0, new TreeModelEvent(this, getPath(parent),
			new int[]{indexOfChild}, new Object[]{child}));
	}

	@Override
	public boolean containsNode(Object node)
	{
		if (node == _root)
		{
			return true;
		}
		return (getModelForNode(node) != null);
	}

	@Override
	public Object getParent(Object child)
	{
		if (child == _root)
		{
			return null;
		}
		ChildTreeModel childModel = getModelForNode(child);
		if (childModel == null)
		{
			// An unknown node is reported and given the root as its parent; the call does not
			// throw.
			System.err.println("MultiTreeModel.getParent >> no model for " + child + " found");
			return _root;
		}
		else
		{
			Object node = childModel.getParent(child);
			if (node == null)
			{
				return _root;
			}
			return node;
		}
	}

	/**
	 * Checks if the given node is contained in one of the sub models.
	 *
	 * @param child the child to be checked.
	 *
	 * @return whether a sub model contains the node.
	 */
	public boolean hasParent(Object child)
	{
		if (child != _root)
		{
			for (final Iterator iterator = _models.iterator(); iterator.hasNext(); )
			{
				ChildTreeModel treeModel = (ChildTreeModel)iterator.next();
				if (treeModel.containsNode(child))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List getPathList(final Object child)
	{
		if (child == _root)
		{
			final List<Object> result = new ArrayList<Object>(2);
			result.add(_root);
			return result;
		}
		final ChildTreeModel childModel = getModelForNode(child);
		if (childModel == null)
		{
			Logging.logDebug("Found no model for " + child + "!", MultiTreeModel.class);
			return getPathList(_root);
		}
		else
		{
			final List pathList = childModel.getPathList(child);

			// The parent model's root is inserted only when this model is nested in another
			// MultiTreeModel. The child's returned list is changed in place.
			if (getParentModel() != null)
			{
				pathList.add(0, getParentModel().getRoot());
			}

			return pathList;
		}
	}

	@SuppressWarnings( {"unchecked"})
	public TreePath getPath(final Object child, final Object[] path)
	{
		// Prepends child unless it is already first. For example, child R and path [A, B] give [R,
		// A, B], while path [R, B] is returned unchanged. An empty path throws.
		if (path[0] == child)
		{
			return new TreePath(path);
		}
		final List list = new ArrayList(path.length + 1);
		list.add(child);
		for (int i = 0; i < path.length; i++)
		{
			list.add(path[i]);
		}

		return new TreePath(list.toArray());
	}

	public void clear()
	{
		while (!_models.isEmpty())
		{
			// Removing from the end keeps earlier indices valid. Each removal fires its own
			// structure-change event.
			removeModel(_models.get(_models.size() - 1));
		}
	}
}
