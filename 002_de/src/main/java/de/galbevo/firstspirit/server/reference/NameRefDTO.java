/*
 * Value object that names an IDProvider by its UID type and UID string. It builds storage keys for
 * incoming, outgoing and target references, and puts "R$" before the identifier for release keys.
 * save writes, and the nested loader reads back, a UTF uid, a comma byte, the UTF type name and a
 * dot byte. Equality, hashing and ordering use the type and the uid. getSortKey returns 3, and
 * _compareTo orders instances of this kind by type, then by uid.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.storage.ReferencesChangeDetail;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Name an IDProvider by its UID (type and identifier).
 *
 */
public class NameRefDTO extends RefDTO implements ReferencesChangeDetail.NameReference {
	private static final long serialVersionUID = 1L;
	/**
	 * One shared loader with no state, used to read this kind back from a DataInput.
	 */
	static final RefDtoLoader<NameRefDTO> LOADER = new NameRefDtoLoader();
	
	private IDProvider.UidType _type;
	private String _uniqueIdentifier;

	/**
	 * Leaves both fields null until they are set.
	 */
	NameRefDTO() {
	}

	public NameRefDTO(final IDProvider element) {
		this(element.getUidType(), element.getUid());
	}

	public NameRefDTO(final IDProvider.UidType type, final String name) {
		_type = type;
		_uniqueIdentifier = name;
	}

    @Override
	public Type getIncomingKey(final boolean release) {
		if (release) {
			// For uid "home", the release key uses "R$home" and the non-release key uses "home".
			// This keeps the two variants apart under the same key type.
			return createType(Types.REFS_INCOMING_BY_NAME, _type, "R$" + _uniqueIdentifier);
		} else {
			return createType(Types.REFS_INCOMING_BY_NAME, _type, _uniqueIdentifier);
		}
	}

	@Override
	public Type getOutgoingKey(final boolean release) {
		if (release) {
			return createType(Types.REFS_OUTGOING_BY_NAME, _type, "R$" + _uniqueIdentifier);
		} else {
			return createType(Types.REFS_OUTGOING_BY_NAME, _type, _uniqueIdentifier);
		}
	}

	@Override
	public Type getTargetRefsKey(final boolean release) {
		if (release) {
			return createType(Types.REFS_TARGET_REFS, _type, "R$" + _uniqueIdentifier);
		} else {
			return createType(Types.REFS_TARGET_REFS, _type, _uniqueIdentifier);
		}
	}

	@Override
    public String getUid() {
        return _uniqueIdentifier;
    }

	@Override
	public long getId() {
		// we only have a uid
		return -1;
	}

	@Override
	public long getProjectId(final UserService us) {
		// us must not be null, since its project id is read directly.
		return us.getProject().getId();
	}

	@Override
	public RefDTO importRef(final Dict<Long, Long> idMap) {
		// The id map is ignored and the same instance is returned, since nothing here depends on
		// numeric ids.
		return this;
	}

	@Override
	public RefDTO getRemoteThis(final long projectId) {
		// Name references have no remote form.
		return null;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public RefDTO getLocalRef() {
		return this;
	}
	
	@Override
	protected void save(final DataOutput out) throws IOException {
		// The field order and separator bytes must match the loader at 333-336.
		out.writeUTF(_uniqueIdentifier);
		out.writeByte(',');
		out.writeUTF(_type.name());
		out.writeByte('.');
	}

	public IDProvider.UidType getUidType() {
		return _type;
	}
	
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof NameRefDTO && equals((NameRefDTO) obj);
	}
	
	private boolean equals(final NameRefDTO nrDTO) {
		// The uid is compared by value and the enum type by identity.
		return nrDTO.getUid().equals(_uniqueIdentifier) && nrDTO.getUidType() == _type;
	}
	
	@Override
	public int hashCode() {
		return _uniqueIdentifier.hashCode() ^ _type.hashCode();
	}
	
	@Override
	public String toString() {
		return "NameRef[" + _type + '/' + _uniqueIdentifier + ']';
	}

	@Override
	protected int getSortKey() {
		return 3;
	}

	@Override
	protected int _compareTo(final RefDTO o) {
		// o must be a NameRefDTO, or the cast throws ClassCastException.
		final NameRefDTO dto = (NameRefDTO) o;
		// Enum compareTo orders types by their declaration order.
		final int diff = _type.compareTo(dto._type);
		if (diff != 0) {
			return diff;
		}
		return _uniqueIdentifier.compareTo(dto._uniqueIdentifier);
	}

	private static final class NameRefDtoLoader implements RefDtoLoader<NameRefDTO> {
		@Override
		public NameRefDTO load(final DataInput in) throws IOException {
			final String uid = in.readUTF();
			in.readByte(); // skip comma
			final String typeName = in.readUTF();
			in.readByte(); // skip dot
			final IDProvider.UidType type;
			try {
				// valueOf throws IllegalArgumentException for an unknown name. That is logged and
				// null is returned, so callers can skip the entry.
				type = IDProvider.UidType.valueOf(typeName);
			} catch (IllegalArgumentException e) {
				Logging.logError("NameRefDTO$NameRefDtoLoader.load() - invalid uid type " + typeName + ", uid=" + uid, NameRefDTO.class);
				return null;
			}
			return new NameRefDTO(type, uid);
		}
	}
	
}
