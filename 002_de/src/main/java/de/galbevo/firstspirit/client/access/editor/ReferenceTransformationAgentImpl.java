/*
 * Converts reference holders to and from attribute-bearing nodes. read chooses the kind of
 * reference from the attributes present: a resource attribute means an external reference;
 * otherwise the uidtype attribute selects either a content-store dataset reference or a plain
 * store element reference. write stores the same attributes for each holder class, so a node it
 * produces can be fed back to read. The broker given to the constructor is handed to every
 * store-backed holder that read creates.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public class ReferenceTransformationAgentImpl implements ReferenceTransformationAgent {
	private final static String ATTRIBUTE_UID = "uid";
	private final static String ATTRIBUTE_UIDTYPE = "uidtype";
	private final static String ATTRIBUTE_REMOTE = "remote";
	private final static String ATTRIBUTE_KEY = "key";
	private final static String ATTRIBUTE_RESOURCE = "resource";
	private final static String ATTRIBUTE_CATEGORY = "category";

	private final SpecialistsBroker _broker;

	public ReferenceTransformationAgentImpl(SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public ReferenceHolder read(Node data, Language language, boolean release) {
		// A null resource is the only test for the store-element branch; any non-null value yields
		// an external reference.
		final String url = data.getAttribute(ATTRIBUTE_RESOURCE);
		if (url == null) {
			return readStoreElementReference(data, language, release);
		}
		else {
			final String category = data.getAttribute(ATTRIBUTE_CATEGORY);
			return new ExternalReferenceHolderImpl(url, category, language);
		}
	}

	private ReferenceHolder readStoreElementReference(Node data, Language language, boolean release) {
		final String typeName = data.getAttribute(ATTRIBUTE_UIDTYPE);
		if (typeName == null) {
			throw new IllegalStateException("Broken store element persistency! Missing UID type definition.");
		}
		// Enum valueOf throws IllegalArgumentException when the stored name matches no UidType
		// constant, so an unknown type fails here before the switch.
		final IDProvider.UidType uidType = IDProvider.UidType.valueOf(typeName);

		switch (uidType) {
			// Dataset references need both the content source uid and the encoded key, while
			// remote may stay null.
			case CONTENTSTORE_DATA:
				final String contentUid = data.getAttribute(ATTRIBUTE_UID);
				if (contentUid == null) {
					throw new IllegalStateException("Broken content store element persistency! Missing content source UID definition.");
				}
				final String encodedKey = data.getAttribute(ATTRIBUTE_KEY);
				if (encodedKey == null) {
					throw new IllegalStateException("Broken content store element persistency! Missing dataset key definition.");
				}
				String remote = data.getAttribute(ATTRIBUTE_REMOTE);
				return new ContentStoreElementReferenceHolder(contentUid, encodedKey, remote, _broker, language, release);

			default:
				String uid = data.getAttribute(ATTRIBUTE_UID);
				if (uid == null) {
					throw new IllegalStateException("Broken store element persistency! Missing UID definition for type '" + typeName + "'.");
				}
				// remote was declared in the previous case, and switch cases share one scope, so
				// it is only reassigned here.
				remote = data.getAttribute(ATTRIBUTE_REMOTE);
				return new StoreElementReferenceHolderImpl(uid, uidType, remote, _broker, language, release);
		}
	}

	@Override
	public Node write(String tag, ReferenceHolder holder) {
		// A holder of none of the three handled classes yields a node that carries only the tag
		// name.
		Node data = Node.create(tag);

		if (holder instanceof StoreElementReferenceHolderImpl) {
			final StoreElementReferenceHolderImpl referenceHolder = (StoreElementReferenceHolderImpl)holder;
			data.setAttribute(ATTRIBUTE_UID, referenceHolder.getUid());
			// readStoreElementReference parses this name back with valueOf to pick its branch.
			data.setAttribute(ATTRIBUTE_UIDTYPE, referenceHolder.getUidType().name());
			data.setAttribute(ATTRIBUTE_REMOTE, referenceHolder.getRemote());
		}
		else if (holder instanceof ContentStoreElementReferenceHolder) {
			final ContentStoreElementReferenceHolder referenceHolder = (ContentStoreElementReferenceHolder)holder;
			data.setAttribute(ATTRIBUTE_UID, referenceHolder.getContentUid());
			data.setAttribute(ATTRIBUTE_KEY, referenceHolder.getEncodedKey());
			data.setAttribute(ATTRIBUTE_UIDTYPE, referenceHolder.getUidType().name());
			data.setAttribute(ATTRIBUTE_REMOTE, referenceHolder.getRemote());
		}
		else if (holder instanceof ExternalReferenceHolder) {
			final ExternalReferenceHolder referenceHolder = (ExternalReferenceHolder)holder;
			// No uidtype is written for external references; read recognises them by the resource
			// attribute alone.
			data.setAttribute(ATTRIBUTE_RESOURCE, referenceHolder.getResource());
			data.setAttribute(ATTRIBUTE_CATEGORY, referenceHolder.getCategory());
		}

		return data;
	}
}
