/*
 * Identifies a reference target by a numeric id, either a store element id or a template id,
 * together with its store type. Each pairing of id kind and release flag picks one storage key
 * type. Element ids in the current state use the base Types keys, and the other cases add 'R$',
 * 'T$' or both to the extension. save writes the id, the id type letter and the store type letter,
 * and the nested loader reads them back. Equality and hashing ignore the store type, and a project
 * import remaps only element ids.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.storage.ReferencesChangeDetail;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IdRefDTO extends RefDTO implements ReferencesChangeDetail.IdReference {

    /**
     * Prefix of the key extension for template id keys; isTemplateIdKey tests for it.
     */
    public static final String TEMPLATE_ID_EXT = "T$";

    private static final long serialVersionUID = 1;

    // release variants of the element id keys
    static final Type REFS_INCOMING_BY_ID_RELEASE =
            createType(Types.REFS_INCOMING_BY_ID, null, "R$");
    static final Type REFS_TARGET_REFS_RELEASE =
            createType(Types.REFS_TARGET_REFS, null, "R$");
    static final Type REFS_OUTGOING_BY_ID_RELEASE =
            createType(Types.REFS_OUTGOING_BY_ID, null, "R$");

    // keys for template id references
    private static final Type REFS_INCOMING_BY_TEMPLATEID =
            createType(Types.REFS_INCOMING_BY_ID, null, TEMPLATE_ID_EXT);
    private static final Type REFS_INCOMING_BY_TEMPLATEID_RELEASE =
            createType(Types.REFS_INCOMING_BY_ID, null, TEMPLATE_ID_EXT + "R$");

    private static final Type REFS_OUTGOING_BY_TEMPLATEID =
            createType(Types.REFS_OUTGOING_BY_ID, null, TEMPLATE_ID_EXT);
    private static final Type REFS_OUTGOING_BY_TEMPLATEID_RELEASE =
            createType(Types.REFS_OUTGOING_BY_ID, null, TEMPLATE_ID_EXT + "R$");

    private static final Type REFS_TARGET_REFS_TEMPLATEID = createType(
            Types.REFS_TARGET_REFS, null, TEMPLATE_ID_EXT);
    private static final Type REFS_TARGET_REFS_TEMPLATEID_RELEASE = createType(
            Types.REFS_TARGET_REFS, null, TEMPLATE_ID_EXT + "R$");


    /**
     * Ties each id kind to its change-detail kind; saveName gives the first letter of the constant
     * name, S or T, which is the letter save writes and the loader parses.
     */
    public static enum IdType {
        STORE_ELEMENT_ID(ReferencesChangeDetail.IdReference.Kind.ELEMENT),
        TEMPLATE_ID(ReferencesChangeDetail.IdReference.Kind.TEMPLATE);

        private ReferencesChangeDetail.IdReference.Kind _kind;

        private IdType(ReferencesChangeDetail.IdReference.Kind kind) {
            _kind = kind;
        }

        public String saveName() {
            return name().substring(0, 1);
        }

        public ReferencesChangeDetail.IdReference.Kind getKind() {
            return _kind;
        }
    }

    static final RefDtoLoader<IdRefDTO> LOADER = new IdRefDtoLoader();

    private Store.Type _storeType;
    private IdType _idType;
    private long _id;

    /**
     * Package-private defaults: page store, element id and id -1.
     */
    IdRefDTO() {
        _storeType = Store.Type.PAGESTORE;
        _idType = IdType.STORE_ELEMENT_ID;
        _id = -1;
    }

    /**
     * Builds an element id reference from the element's store type and id.
     */
    public IdRefDTO(final IDProvider idProvider) {
        this(idProvider.getStore().getType(), idProvider.getId(),
                IdType.STORE_ELEMENT_ID);
    }

    public IdRefDTO(Store.Type storeType, long id, IdType idType) {
        _storeType = storeType;
        _id = id;
        _idType = idType;
    }

    @Override
    public long getId() {
        return _id;
    }

    public IdType getIdType() {
        return _idType;
    }

    @Override
    public ReferencesChangeDetail.IdReference.Kind getKind() {
        return _idType.getKind();
    }

    @Override
    public long getProjectId(final UserService us) {
        return us.getProject().getId();
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public RefDTO getLocalRef() {
        return this;
    }

    /**
     * Element ids are mapped through idMap to the imported project's ids, while template ids stay
     * as they are. Example: id 5 mapped to 12 gives a new DTO with id 12, the same store type and
     * the same id type.
     */
    @Override
    public RefDTO importRef(final Dict<Long, Long> idMap) {
        if (_idType == IdType.STORE_ELEMENT_ID) {
            long newId = idMap.get(_id).longValue();
            return new IdRefDTO(_storeType, newId, _idType);
        }
        return this;
    }

    @Override
    public RefDTO getRemoteThis(final long projectId) {
        // Unlike an external reference, an id reference has a remote form wrapped with the given
        // project id.
        return new ProjectRefDTO(projectId, this);
    }

    public Store.Type getStoreType() {
        return _storeType;
    }

    /**
     * Template id keys match because their extensions start with 'T$'; the release element keys
     * use 'R$' and don't match.
     */
    public static boolean isTemplateIdKey(final Type type) {
        final String extension = type.getStringExtension();
        return extension != null && extension.startsWith(TEMPLATE_ID_EXT);
    }

    @Override
    public Type getIncomingKey(final boolean release) {
        return createIncomingType(release, getIdType());
    }

    /**
     * Element ids give the base Types key, or the 'R$' variant for release. Template ids give the
     * 'T$' key, or 'T$R$' for release.
     */
    public static Type createIncomingType(final boolean release, IdType idType) {
        if (idType == IdType.STORE_ELEMENT_ID) {
            return (release) ? REFS_INCOMING_BY_ID_RELEASE
                    : Types.REFS_INCOMING_BY_ID;
        } else {
            return (release) ? REFS_INCOMING_BY_TEMPLATEID_RELEASE
                    : REFS_INCOMING_BY_TEMPLATEID;
        }
    }

    @Override
    public Type getOutgoingKey(final boolean release) {
        return createOutgoingType(release, getIdType());
    }

    /**
     * Same four-way choice as createIncomingType, for outgoing keys.
     */
    public static Type createOutgoingType(final boolean release, IdType idType) {
        if (idType == IdType.STORE_ELEMENT_ID) {
            return (release) ? REFS_OUTGOING_BY_ID_RELEASE
                    : Types.REFS_OUTGOING_BY_ID;
        } else {
            return (release) ? REFS_OUTGOING_BY_TEMPLATEID_RELEASE
                    : REFS_OUTGOING_BY_TEMPLATEID;
        }
    }

    @Override
    public Type getTargetRefsKey(final boolean release) {
        return createTargetRefsType(release, getIdType());
    }

    /**
     * Same four-way choice as createIncomingType, for target refs keys.
     */
    public static Type createTargetRefsType(final boolean release, IdType idType) {
        if (idType == IdType.STORE_ELEMENT_ID) {
            return (release) ? REFS_TARGET_REFS_RELEASE
                    : Types.REFS_TARGET_REFS;
        } else {
            return (release) ? REFS_TARGET_REFS_TEMPLATEID_RELEASE
                    : REFS_TARGET_REFS_TEMPLATEID;
        }
    }

    @Override
    protected void save(final DataOutput out) throws IOException {
        // The format is the long id, ',', a UTF id type letter, ',', a UTF store type letter, then
        // '.'. Example: element id 7 in the content store writes 7, 'S' and 'C'.
        out.writeLong(_id);
        out.writeByte(',');
        out.writeUTF(_idType.name().substring(0, 1));
        out.writeByte(',');
        out.writeUTF(_storeType.name().substring(0, 1));
        out.writeByte('.');
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof IdRefDTO) && equals((IdRefDTO) obj);
    }

    private boolean equals(final IdRefDTO ref) {
        // The store type is ignored, so the same id and id type in two stores are equal.
        return ref.getId() == _id && ref.getIdType() == _idType;
    }

    @Override
    public int hashCode() {
        // Folds the long into an int and XORs the id type hash, using the same two fields as
        // equals.
        return (int) (_id ^ (_id >>> 32)) ^ _idType.hashCode();
    }

    @Override
    public String toString() {
        return "IdRef[" + _storeType + ':' + _id + '/' + ((_idType == IdType.STORE_ELEMENT_ID) ? 'S' : 'T') + ']';
    }

    @Override
    protected int getSortKey() {
        return 2;
    }

    private static final class IdRefDtoLoader implements RefDtoLoader<IdRefDTO> {

        @Override
        public IdRefDTO load(final DataInput in) throws IOException {
            // All fields and separators are read before any check, so this entry's bytes are fully
            // consumed even when null is returned.
            final long id = in.readLong();
            in.readByte();
            IdType idType;
            final String idTypeName = in.readUTF();
            in.readByte();
            final String storeTypeName = in.readUTF();
            in.readByte();
            // An unknown letter is logged and gives a null result instead of an exception.
            try {
                idType = getIdType(idTypeName);
            } catch (IllegalArgumentException e) {
                Logging.logError("NameRefDTO$NameRefDtoLoader.load() - invalid id type " + idTypeName, IdRefDTO.class);
                return null;
            }
            Store.Type storeType;
            try {
                storeType = getStoreType(storeTypeName);
            } catch (IllegalArgumentException e) {
                Logging.logError("NameRefDTO$NameRefDtoLoader.load() - invalid store type " + storeTypeName, IdRefDTO.class);
                return null;
            }
            return new IdRefDTO(storeType, id, idType);
        }

        private static Store.Type getStoreType(final String s) {
            // Decodes the letter written by save; only these six store types are known, and any
            // other letter throws, which load turns into null.
            switch (s.charAt(0)) {
                case 'S':
                    return Store.Type.SITESTORE;
                case 'T':
                    return Store.Type.TEMPLATESTORE;
                case 'G':
                    return Store.Type.GLOBALSTORE;
                case 'M':
                    return Store.Type.MEDIASTORE;
                case 'C':
                    return Store.Type.CONTENTSTORE;
                case 'P':
                    return Store.Type.PAGESTORE;
            }
            throw new IllegalArgumentException("unknown store-type: " + s);
        }

        private static IdType getIdType(final String s) {
            // S stands for element ids and T for template ids; any other letter throws, which load
            // turns into null.
            switch (s.charAt(0)) {
                case 'S':
                    return IdType.STORE_ELEMENT_ID;
                case 'T':
                    return IdType.TEMPLATE_ID;
            }
            throw new IllegalArgumentException("unknown id-type: " + s);
        }
    }
}
