/*
 * Script context for a content-store selection. The constructor turns the selected node into a
 * Content2, using a Dataset's parent when a dataset is selected. The entity type and data getters
 * read from that Content2. The selected row comes from the SelectionProvider.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Content2ScriptContext;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.List;
import java.util.Objects;

public class Content2ScriptContextImpl extends GuiScriptContextImpl implements Content2ScriptContext {
	private final Content2 _content;
	private final SelectionProvider _selectionProvider;

	public Content2ScriptContextImpl(final GuiHost guiHost, final Script script, final StoreElement selectedNode, final SelectionProvider selectionProvider) {
		super(guiHost, script, Objects.requireNonNull(selectedNode, "provided node is null"));

		if (selectedNode instanceof Content2) {
			_content = (Content2)selectedNode;
		} else if (selectedNode instanceof Dataset) {
			// A selected dataset must have a parent. A null parent fails here with a
			// NullPointerException instead of later in the getters.
			_content = Objects.requireNonNull(((Dataset)selectedNode).getParent(), "dataset parent is null");
		} else {
			// Any node that is neither Content2 nor Dataset is rejected, with its class name as
			// the message.
			throw new IllegalArgumentException(selectedNode.getClass().getName());
		}

		_selectionProvider = selectionProvider;
	}

	public EntityType getEntityType() {
		return _content.getEntityType();
	}

	public List<? extends Entity> getData() {
		return _content.getData();
	}

	public List<? extends Entity> getData(final Language language) {
		return _content.getData(language);
	}

	/**
	 * The row is not cached. The provider is asked on each call, so the result follows its current
	 * selection.
	 */
	public Entity getSelectedRow() {
		return _selectionProvider.getSelection();
	}

	public interface SelectionProvider {
		Entity getSelection();
	}
}
