package de.galbevo.storage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A file has a type and an ID.
 */
public interface File extends Serializable, Comparable<File>
{
	/**
	 * Several fixed ids share the value 0 or 1; they stay apart because each belongs to a
	 * different file type.
	 */
	static final long serialVersionUID = -824292504089469858L;

	/**
	 * The value for the ID of the one and only store version file.<br>
	 * 0x00<br>
	 * This file is a version 0 project store version file
	 */
	static final long STORE_VERSION_ID = 0x00L;

	/**
	 * <p>The value for the ID of the one and only store root.<br>
	 * 0x00<br></p>
	 * This file is a version 0 store root
	 */
	static final long STORE_ROOT_ID = 0x00L;

	/**
	 * <p>The value for the ID of the one and only revision node.<br>
	 * 0x01<br></p>
	 */
	static final long REVISION_ID = 0x01L;

	/**
	 * <p>The value for the ID of the one and only tag counter.<br>
	 * 0x01<br></p>
	 */
	static final long TAG_COUNTER_ID = 0x01L;

	/**
	 * <p>The value for the revision node ID for deleted nodes.<br>
	 * 0x01<br></p>
	 */
	static final long DELETED_NODE_ID = 0x01L;

	/**
	 * The ID of the project's custom properties
	 */
	static final long PROJECT_CUSTOM_PROPERTIES_ID = 0x01;

	/**
	 * The ID of the project's unique identifier
	 */
	static final long UNIQUE_IDENTIFIER_ID = 0x01;

	/**
	 * <p>The value for the ID of the one and only project reference no.<br>
	 * -0x01<br></p>
	 */
	static final long REFERENCE_NO_ID = -0x01L;

	static final long WORKFLOW_TASK_ID = 0x01;

	static final long REVISION_TAGS_ID = 0x01;

	static final long WORKFLOW_TASK_COUNTER_ID = 1;

	static final long WORKFLOW_OPEN_TASK_ID = 0x01;

	static final long FEATURE_PARAMETERS_ID = 1;

	/**
	 * The ID of the project's store element selection
	 */
	@Deprecated
	static final long PROJECT_STORE_ELEMENT_SELECTION_ID = 0x01L;

	/**
	 * All fixed IDs.
	 * @see File#STORE_ROOT_ID
	 * @see File#REFERENCE_NO_ID
	 * @see File#STORE_VERSION_ID
	 * @see File#REVISION_ID
	 */
	static final List<Long> ALL_FIXED_IDS = Collections.unmodifiableList(Arrays.asList(STORE_ROOT_ID, REVISION_ID, REFERENCE_NO_ID));

	/**
	 * The file's FileType
	 */
	Type getType();

	/**
	 * The file's id
	 */
	long getId();

	/**
	 * Returns the revision in which the file's current state has been written to the store.
	 */
	RevisionImpl getRevision();

	/**
	 * Returns the revision id of the current revision.
	 */
	long getRevisionId();
}
