package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.storage.ReferencesChangeDetail;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reference to a store element of a remote project.
 *
 */
public class ProjectRefDTO extends RefDTO implements ReferencesChangeDetail.ProjectReference {
	private static final long serialVersionUID = 1L;
	static final RefDtoLoader<ProjectRefDTO> LOADER = new ProjectRefDtoLoader();
	
	private long _projectId;
	private IdRefDTO _idRef;
	
	ProjectRefDTO() {
	}
	
	/**
	 * The ID ref names the element inside the remote project given by the project ID.
	 */
	ProjectRefDTO(final long projectId, final IdRefDTO idRef) {
		_projectId = projectId;
		_idRef = idRef;
	}

	@Override
	public long getId() {
		return _idRef.getId();
	}

	@Override
	public long getProjectId(final UserService us) {
		// just return our project id, we don't care if we are the remote or local project
		return _projectId;
	}

	@Override
	public RefDTO importRef(final Dict<Long, Long> idMap) {
		// we can't transfer our ref
		return null;
	}

	@Override
	public RefDTO getRemoteThis(final long projectId) {
		// Inside the remote project the reference is just the plain ID ref.
		return _idRef; // always return unique ref without project part...
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public RefDTO getLocalRef() {
		return _idRef; // return the unique remote ref without project part
	}
	
	@Override
	protected void save(final DataOutput out) throws IOException {
		// Field order and separators must match ProjectRefDtoLoader.load.
		out.writeLong(_projectId);
		out.writeByte(',');
		RefDTO.save(out, _idRef);
		out.writeByte('.');
	}
	
	public IdRefDTO getIdRef() {
		return _idRef;
	}
	
	@Override
	public ReferencesChangeDetail.Reference getReference() {
		return getIdRef();
	}
	
	@Override
	public long getProjectId() {
		return _projectId;
	}
	
	@Override
	public Type getIncomingKey(final boolean release) {
		// we only save to the ID based keys
		return release 
			? IdRefDTO.REFS_INCOMING_BY_ID_RELEASE 
			: Types.REFS_INCOMING_BY_ID;
	}

	@Override
	public Type getOutgoingKey(final boolean release) {
		// we only save to the ID based keys
		return release 
			? IdRefDTO.REFS_OUTGOING_BY_ID_RELEASE 
			: Types.REFS_OUTGOING_BY_ID;
	}

	@Override
	public Type getTargetRefsKey(final boolean release) {
		// we only save to the ID based keys
		return release 
			? IdRefDTO.REFS_TARGET_REFS_RELEASE 
			: Types.REFS_TARGET_REFS;
	}
	
	@Override
	public boolean matches(final RefDTO ref) {
		// Also matches the bare ID ref, so a lookup without the project part still finds this
		// reference.
		return equals(ref) || _idRef.matches(ref);
	}
	
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ProjectRefDTO && equals((ProjectRefDTO) obj);
	}
	
	private boolean equals(final ProjectRefDTO dto) {
		return dto.getProjectId() == _projectId && dto.getIdRef().equals(_idRef);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit XOR to an int; project 1 with ID 1 hashes to 0.
		final long hash = _projectId ^ _idRef.getId();
		return (int) (hash ^ (hash >>> 32));
	}

	@Override
	public String toString() {
		return "ProjectRef[" + _projectId + '/' + _idRef + ']';
	}

	@Override
	protected int getSortKey() {
		// Sort rank of this kind among RefDTO subclasses.
		return 5;
	}

	@Override
	protected int _compareTo(final RefDTO o) {
		final ProjectRefDTO dto = (ProjectRefDTO) o;
		final int diff = Objects.compare(_projectId, dto._projectId);
		if (diff != 0) {
			return diff;
		}
		return _idRef.compareTo(dto._idRef);
	}

	private static final class ProjectRefDtoLoader implements RefDtoLoader<ProjectRefDTO> {
		@Override
		public ProjectRefDTO load(final DataInput in) throws IOException {
			final long projectId = in.readLong();
			in.readByte(); // skip comma
			// The dot is consumed before the null check so the next entry starts at the right
			// position.
			final IdRefDTO idRef = (IdRefDTO) RefDTO.load(in);
			in.readByte(); // skip dot
			if (idRef == null) {
				// skip this reference if we detect an invalid entry
				return null;
			}
			return new ProjectRefDTO(projectId, idRef);
		}
	}
	
}
