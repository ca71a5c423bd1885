package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

/**
 * Interface to deserialize ChangeDetails after loading a metadata file from the store.
 *
 * @param <T> type of RevisionChangeDetail
 */
public interface RevisionChangePersistenceUtil<T extends RevisionChangeDetail> {

    /**
     * Deserialize an {@code RevisionChangeDetailImpl} from the given DataInput-stream using the given map of ids to BasicElementInfos.
     *
     * @param in             DataInput to read from
     * @param elementInfoMap Map which maps an id to a BasicElementInfo
     * @return Deserialized instance of an {@code RevisionChangeDetailImpl}
     * @throws IOException if an error occurs while reading the DataInput-stream
     */
    T load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfoMap) throws IOException;

}
