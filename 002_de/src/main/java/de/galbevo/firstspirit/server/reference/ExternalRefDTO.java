/*
 * Describes a reference to a target outside the project, such as a URL, using only a type string
 * and a reference string. Its store keys are built from both strings, and save writes them in a
 * UTF-based format that the nested loader reads back. It orders by type, then by reference. It has
 * no numeric id (-1), is never remote, and a project import leaves it unchanged.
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

public class ExternalRefDTO extends RefDTO implements ReferencesChangeDetail.ExternalReference {

    private static final long serialVersionUID = 1;

    /**
     * The loader's constructor is private, so instances are created only inside ExternalRefDTO.
     */
    static final ExternalRefDTOLoader LOADER = new ExternalRefDTOLoader();

    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_URL = "url";

    private final String _type;
    private final String _reference;

    /**
     * Package-private placeholder with type unknown and an empty reference.
     */
    ExternalRefDTO() {
        this(TYPE_UNKNOWN, "");
    }

    public ExternalRefDTO(final String type, final String reference) {
        _type = type;
        _reference = reference;
    }

    public String getType() {
        return _type;
    }

    @Override
    public String getCategory() {
        return getType();
    }

    @Override
    public String getReference() {
        return _reference;
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public long getProjectId(final UserService us) {
        return us.getProject().getId();
    }

    @Override
    public Type getIncomingKey(final boolean release) {
        // The key extension is 'E$', then 'R$' for the release state, then type:reference.
        // Example: type url, reference x and release true give 'E$R$url:x'.
        return Type.createType(Types.REFS_INCOMING_BY_NAME, "E$" + ((release) ? "R$" : "") + _type + ':' + _reference);
    }

    @Override
    public Type getOutgoingKey(final boolean release) {
        return Type.createType(Types.REFS_OUTGOING_BY_NAME, "E$" + ((release) ? "R$" : "") + _type + ':' + _reference);
    }

    @Override
    public Type getTargetRefsKey(final boolean release) {
        return Type.createType(Types.REFS_TARGET_REFS, "E$" + ((release) ? "R$" : "") + _type + ':' + _reference);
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
    public RefDTO importRef(final Dict<Long, Long> idMap) {
        // we don't need to map our local id to the imported project id
        return this;
    }

    @Override
    public RefDTO getRemoteThis(final long projectId) {
        // Returns null, since an external reference has no remote form.
        return null;
    }

    @Override
    protected void save(final DataOutput out) throws IOException {
        // The format is the UTF type, a ',' byte, the UTF reference and a '.' byte; the loader
        // skips both separator bytes without checking them.
        out.writeUTF(_type);
        out.writeByte(',');
        out.writeUTF(_reference);
        out.writeByte('.');
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null for hashCode, equals and _compareTo to work; the XOR uses
        // the same two fields that equals compares.
        return _type.hashCode() ^ _reference.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof ExternalRefDTO) && equals((ExternalRefDTO)obj);
    }

    private boolean equals(final ExternalRefDTO ref) {
        return ref.getReference().equals(_reference) && ref.getType().equals(_type);
    }

    @Override
    public String toString() {
        return "ExternalRef[" + _type + '|' + _reference + ']';
    }

    @Override
    protected int getSortKey() {
        // _compareTo casts its argument, so it must only be given another ExternalRefDTO.
        return 1;
    }

    @Override
    protected int _compareTo(final RefDTO o) {
        final ExternalRefDTO dto = (ExternalRefDTO)o;
        // Compares by type first and by reference only on a tie, both with String.compareTo.
        int diff = _type.compareTo(dto._type);
        if (diff != 0) return diff;
        return _reference.compareTo(dto._reference);
    }

    static class ExternalRefDTOLoader implements RefDtoLoader<ExternalRefDTO> {

        private ExternalRefDTOLoader() {
        }

        @Override
        public ExternalRefDTO load(final DataInput in) throws IOException {
            final String type = in.readUTF();
            in.readByte();
            final String ref = in.readUTF();
            in.readByte();
            return new ExternalRefDTO(type, ref);
        }
    }
}
