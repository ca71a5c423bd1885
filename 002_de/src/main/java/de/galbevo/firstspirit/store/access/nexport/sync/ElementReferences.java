/*
 * Mutable holder of an element's previous and next sibling references and of its required and
 * optional references, each split into id and project-id lists. Every property has a no-argument
 * getter and a same-named setter that returns this.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import java.util.List;

public class ElementReferences {

	private IdProviderReference _previousSibling;

	private IdProviderReference _nextSibling;

	/**
	 * All lists start as null, and each setter keeps the very list object passed in.
	 */
	private List<IdProviderReference> _requiredIds;

	private List<IdProviderReference> _requiredProjectIds;

	private List<IdProviderReference> _optionalIds;

	private List<IdProviderReference> _optionalProjectIds;

	public ElementReferences() {

	}

	public IdProviderReference previousSibling() {
		return _previousSibling;
	}

	/**
	 * Returns this so calls chain, for example new
	 * ElementReferences().previousSibling(a).nextSibling(b).
	 */
	public ElementReferences previousSibling(IdProviderReference previousSibling) {
		this._previousSibling = previousSibling;
		return this;
	}

	public IdProviderReference nextSibling() {
		return _nextSibling;
	}

	public ElementReferences nextSibling(IdProviderReference nextSibling) {
		this._nextSibling = nextSibling;
		return this;
	}

	public List<IdProviderReference> requiredIds() {
		return _requiredIds;
	}

	public ElementReferences requiredIds(List<IdProviderReference> requiredIds) {
		this._requiredIds = requiredIds;
		return this;
	}

	public List<IdProviderReference> requiredProjectIds() {
		return _requiredProjectIds;
	}

	public ElementReferences requiredProjectIds(List<IdProviderReference> requiredProjectIds) {
		this._requiredProjectIds = requiredProjectIds;
		return this;
	}

	public List<IdProviderReference> optionalIds() {
		return _optionalIds;
	}

	public ElementReferences optionalIds(List<IdProviderReference> optionalIds) {
		this._optionalIds = optionalIds;
		return this;
	}

	public List<IdProviderReference> optionalProjectIds() {
		return _optionalProjectIds;
	}

	public ElementReferences optionalProjectIds(List<IdProviderReference> optionalProjectIds) {
		this._optionalProjectIds = optionalProjectIds;
		return this;
	}

}
