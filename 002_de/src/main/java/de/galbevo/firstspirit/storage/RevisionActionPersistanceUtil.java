package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

/**
 * Interface to deserialize RevisionActions after loading a metadata file from the store.
 *
 * @param <T> type of OperationImpl
 */
public interface RevisionActionPersistanceUtil<T extends RevisionOperationImpl> {
    /**
     * Deserialize an {@code OperationImpl} from the given DataInput-stream using the given map of ids to BasicElementInfos.
     *
     * @param in             DataInput to read from
     * @param elementInfoMap Map which maps an id to a BasicElementInfo
     * @return Deserialized instance of an {@code OperationImpl}
     * @throws IOException if an error occurs while reading the DataInput-stream
     */
	T load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfoMap) throws IOException;
}
