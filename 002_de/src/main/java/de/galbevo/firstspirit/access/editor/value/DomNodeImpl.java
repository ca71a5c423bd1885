package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.Objects;

import org.w3c.dom.Node;

/**
 * DOM node implementation based on {@link Node}.
 */
class DomNodeImpl extends AbstractDomNode
{
	/**
	 * The parent node of this node.
	 */
	private final AbstractDomNode _parent;

	/**
	 * Node constructor.
	 *
	 * @param node node
	 * @param parent  the parent node of this node
	 */
	DomNodeImpl(final Node node, final AbstractDomNode parent)
	{
		super(node);
		// A parent is required because language, broker, owner and release state are all taken
		// from it.
		_parent = Objects.requireNonNull(parent);
	}

	@Override
	public DomNodeType getNodeType()
	{
		return DomNodeType.DEFAULT;
	}


	@Override
	public AbstractDomNode getParent()
	{
		return _parent;
	}


	@Override
	protected Language getLanguage()
	{
		return _parent.getLanguage();
	}


	@Override
	protected SpecialistsBroker getSpecialistsBroker()
	{
		return _parent.getSpecialistsBroker();
	}


	@Override
	protected IDProvider getOwner()
	{
		return _parent.getOwner();
	}

	@Override
	protected boolean isRelease()
	{
		return _parent.isRelease();
	}

	/**
	 * Returns the format template named by the tag name from the template store or <code>null</code> if there is no tag name.
	 *
	 * @return the format template [optional]
	 */
	@Override
	public FormatTemplate getFormatTemplate()
	{
		if (getNodeType() == DomNodeType.TEXT)
		{
			// Text nodes have no format template of their own, so the parent's is used.
			return _parent.getFormatTemplate();
		}
		final String tagName = getTagName();
		if (tagName == null)
		{
			return null;
		}
		final StoreAgent storeAgent = getSpecialistsBroker().requireSpecialist(StoreAgent.TYPE);
		final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE);
		// The tag name is looked up as a format template uid; an unknown uid leads to whatever
		// getStoreElement returns.
		return (FormatTemplate) templateStore.getStoreElement(tagName, IDProvider.UidType.TEMPLATESTORE_FORMATTEMPLATE);
	}

	/**
	 * Returns the next sibling of this node or null if this
	 * node does not have any next sibling.
	 *
	 * @return next sibling or null
	 */
	@Override
	public DomNode getNextSibling()
	{
		// The sibling shares this node's parent, so it gets the same parent, not this node.
		return DomNodes.create(getNode().getNextSibling(), _parent);
	}
}
