package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.server.reference.RemoteReferenceEntry;

/**
 * Returns an implementation of a {@link ReferenceEntry}.
 *
 */
public class ReferenceFactory {
	
	/**
	 * Returns an implementation of a {@link ReferenceEntry}.
	 * Mandatory arguments are the uid and its type.
	 * 
	 * @param userService the user service from which the connection is retrieved.
	 * @param uidType type of the uid. can be one of <code>IDProvider.UidType.REFERENCE_UID</code>, <code>IDProvider.UidType.USER_UID</code>
	 * @param uid uid of the requested reference
	 * @param remoteName name of the remote project.
	 * 			if <code>null</code> a reference within the project of the user service is created.
	 * @param release if true the reference is to the approved version of the referenced element
	 */
	public static ReferenceEntry createReferenceEntry(
			final UserService userService, 
			final IDProvider.UidType uidType, 
			final String uid, 
			final String remoteName, 
			final boolean release) {
		
		// Both uid and uidType are checked before any entry is built; userService and remoteName
		// are not checked.
		if (uid == null) {
			throw new NullPointerException("uid is null");
		} 
		if (uidType == null) {
			throw new NullPointerException("uid type is null");			
		}
		// A non-null remote name, even an empty one, selects a remote reference; only null keeps
		// the reference in the user service's own project.
		if (remoteName != null) {
			return new RemoteReferenceEntry(userService, remoteName, release, uid, uidType);
		} else {
			return new NameReferenceEntry(userService, uid, release, uidType);
		} 
	}
}
