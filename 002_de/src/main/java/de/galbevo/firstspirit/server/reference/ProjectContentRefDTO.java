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
 * Reference to a content element of a remote project.
 *
 */
public class ProjectContentRefDTO extends RefDTO implements ReferencesChangeDetail.ProjectReference {
	private static final long serialVersionUID = -5895951128262746752L;
	static final RefDtoLoader<ProjectContentRefDTO> LOADER = new ProjectContentRefDtoLoader();
	
	private long _projectId;
	private ContentRefDTO _contentRef;
	
	ProjectContentRefDTO() {
	}
	
	/**
	 * The content ref holds the element; the project ID names the remote project it lives in.
	 */
	ProjectContentRefDTO(final long projectId, final ContentRefDTO contentRef) {
		_projectId = projectId;
		_contentRef = contentRef;
	}

	@Override
	public long getId() {
		// The ID is that of the content ref inside the remote project.
		return _contentRef.getId();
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
		// The remote project sees the plain content ref, because from there it is local.
		return _contentRef; // always return unique ref without project part...
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public RefDTO getLocalRef() {
		return _contentRef; // return the unique remote ref without project part
	}
	
	@Override
	protected void save(final DataOutput out) throws IOException {
		// Field order and separators must match ProjectContentRefDtoLoader.load; the nested ref is
		// written through RefDTO.save.
		out.writeLong(_projectId);
		out.writeByte(',');
		RefDTO.save(out, _contentRef);
		out.writeByte('.');
	}
	
	public ContentRefDTO getContentRef() {
		return _contentRef;
	}
	
	@Override
	public ReferencesChangeDetail.Reference getReference() {
		return _contentRef;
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
		// Also matches the bare content ref, so a lookup without the project part still finds this
		// reference.
		return equals(ref) || _contentRef.matches(ref);
	}
	
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ProjectContentRefDTO && equals((ProjectContentRefDTO) obj);
	}
	
	private boolean equals(final ProjectContentRefDTO dto) {
		return dto.getProjectId() == _projectId && dto.getContentRef().equals(_contentRef);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit XOR of project ID and content ID into an int, e.g. 3 ^ 5 = 6, upper
		// half zero, so the hash is 6.
		final long hash = _projectId ^ _contentRef.getId();
		return (int) (hash ^ (hash >>> 32));
	}

	@Override
	public String toString() {
		return "PrjContentRef[" + _projectId + '/' + _contentRef + ']';
	}

	@Override
	protected int getSortKey() {
		// Sort rank of this kind among RefDTO subclasses.
		return 4;
	}

	@Override
	protected int _compareTo(final RefDTO o) {
		final ProjectContentRefDTO dto = (ProjectContentRefDTO) o;
		// Orders by project first, then by the nested content ref.
		int diff = Objects.compare(_projectId, dto._projectId);
		if (diff != 0) {
			return diff;
		}
		return _contentRef.compareTo(dto._contentRef);
	}

	private static final class ProjectContentRefDtoLoader implements RefDtoLoader<ProjectContentRefDTO> {
		@Override
		public ProjectContentRefDTO load(final DataInput in) throws IOException {
			final long projectId = in.readLong();
			in.readByte(); // skip comma
			// The cast relies on save having written a ContentRefDTO; the trailing dot is read
			// before the null check so the stream stays aligned.
			final ContentRefDTO contentRef = (ContentRefDTO) RefDTO.load(in);
			in.readByte(); // skip dot
			if (contentRef == null) {
				// skip this reference if we detect an invalid entry
				return null;
			}
			return new ProjectContentRefDTO(projectId, contentRef);
		}
	}
	
}
