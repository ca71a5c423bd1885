/*
 * Holds a reference to an element in another project, named by a remote name and located by a
 * NameRefDTO. Lookup keys are built from the local ref's uid type and uid, with an "R$" prefix for
 * the release state. save and the nested loader read and write the same layout: a UTF string for
 * the name, ',', the nested ref, then '.'.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.storage.ReferencesChangeDetail;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stores a remote reference.
 *
 */
public class RemoteRefDTO extends RefDTO implements ReferencesChangeDetail.RemoteReference {

  private static final long serialVersionUID = 1L;

  /**
   * ReferencesDTO registers this loader under the type byte 'R'.
   */
  final static RefDtoLoader<RemoteRefDTO> LOADER = new RemoteRefDtoLoader();

  private String _remoteName;
  private NameRefDTO _localRef;

  RemoteRefDTO() {}

  RemoteRefDTO(String remoteName, NameRefDTO localRef) {
    _remoteName = remoteName;
    _localRef = localRef;
  }

  @Override
  public long getId() {
    // There is no numeric id, because the target is addressed by name.
    return -1;
  }

  @Override
  public long getProjectId(UserService us) {
    // The project id is resolved through the remote user service. An unknown remote (null service)
    // or an IllegalArgumentException or IllegalStateException all map to -1.
    try {
      final UserService remoteUserService = us.getRemoteUserService(_remoteName);
      return remoteUserService != null ? remoteUserService.getProject().getId() : -1;
    } catch (IllegalArgumentException e) {
      return -1;
    } catch (IllegalStateException e) {
      return -1;
    }
  }

  @Override
  public RefDTO importRef(Dict<Long, Long> idMap) {
    // The id map is not applied, because neither part of this ref holds a numeric id.
    return this;
  }

  @Override
  public RefDTO getRemoteThis(long projectId) {
    return null;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  protected void save(DataOutput out) throws IOException {
    // Fields are written in the same order that RemoteRefDtoLoader.load reads them back.
    out.writeUTF(_remoteName);
    out.writeByte(',');
    RefDTO.save(out, _localRef);
    out.writeByte('.');
  }

  @Override
  public NameRefDTO getLocalRef() {
    return _localRef;
  }

  @Override
  public ReferencesChangeDetail.Reference getReference() {
    return getLocalRef();
  }

  @Override
  public String getRemoteName() {
    return _remoteName;
  }

  @Override
  public Type getIncomingKey(boolean release) {
    return createType(Types.REFS_INCOMING_BY_NAME, _localRef.getUidType(), getTypeExtension(release));
  }

  @Override
  public Type getOutgoingKey(boolean release) {
    return createType(Types.REFS_OUTGOING_BY_NAME, _localRef.getUidType(), getTypeExtension(release));
  }

  @Override
  public Type getTargetRefsKey(boolean release) {
    return createType(Types.REFS_TARGET_REFS, _localRef.getUidType(), getTypeExtension(release));
  }

  private String getTypeExtension(boolean release) {
    if (release) {
      // With uid "news", release gives "R$news" and the current state gives "news", so the two
      // states produce different keys.
      return new StringBuilder("R").append('$').append(_localRef.getUid()).toString();
    } else {
      return _localRef.getUid();
    }
  }

  @Override
  public boolean matches(RefDTO ref) {
    // Also matches anything the local name ref matches, not only an equal remote ref.
    return equals(ref) || _localRef.matches(ref);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RemoteRefDTO && equals((RemoteRefDTO)obj);
  }

  private boolean equals(RemoteRefDTO dto) {
    return dto.getRemoteName().equals(_remoteName) && dto.getLocalRef().equals(_localRef);
  }

  @Override
  public int hashCode() {
    return _remoteName.hashCode() ^ _localRef.hashCode();
  }

  @Override
  public String toString() {
    return "RemoteRef[" + _remoteName + '/' + _localRef + ']';
  }

  @Override
  protected int getSortKey() {
    // Places RemoteRefDTOs in a fixed position among the other RefDTO kinds. Within this kind,
    // _compareTo orders by remote name and then by local ref.
    return 6;
  }

  @Override
  protected int _compareTo(RefDTO o) {
    final RemoteRefDTO dto = (RemoteRefDTO)o;
    int diff = _remoteName.compareTo(dto._remoteName);
    if (diff != 0) {
      return diff;
    }
    return _localRef.compareTo(dto._localRef);
  }

  private static final class RemoteRefDtoLoader implements RefDtoLoader<RemoteRefDTO> {
    @Override
    public RemoteRefDTO load(DataInput in) throws IOException {
      String remoteName = in.readUTF();
      in.readByte(); // ,
      final NameRefDTO nameRefDTO = (NameRefDTO)RefDTO.load(in);
      in.readByte(); // .
      // Both separators are read before this check, so the stream stays aligned. A null nested ref
      // drops the whole remote ref, and loadRefs skips null results.
      if (nameRefDTO == null) {
        return null;
      }
      return new RemoteRefDTO(remoteName, nameRefDTO);
    }
  }
}
