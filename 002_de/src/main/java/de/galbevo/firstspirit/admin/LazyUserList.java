package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.io.ServerConnection;

import java.util.List;

/**
 * List implementation for {@link User}s to perform lazy fetching of the
 * {@link User} element on demand. In order to fetch a block of user data
 * an {@link UserStorage} instance is obtained via the
 * {@link AdminService} of the connection supplied in the constructor.
 */
public class LazyUserList extends AbstractLazyList<Long, User> {
	/**
	 * Used on every block fetch, so the connection has to stay open for as long as the list is
	 * being read.
	 */
	private ServerConnection _connection;

	public LazyUserList(ServerConnection connection, Long[] ids) {
		super(ids);
		this._connection = connection;
	}

	public LazyUserList(ServerConnection connection, Long[] ids, int blockSize) {
		super(ids, blockSize);
		this._connection = connection;
	}

	@Override
	protected User[] fetch(List<Long> ids) {
		// Users are fetched in blocks; getId maps each fetched user back to its id slot, so the
		// order the storage returns them in does not matter.
		return getUserStorage().getUsersByID(ids.toArray(new Long[0]))
				.toArray(new User[0]);
	}

	@Override
	protected Long getId(User user) {
		return user.getId();
	}

	private UserStorage getUserStorage() {
		// The user storage is looked up on every fetch instead of being cached.
		return _connection.getService(AdminService.class).getUserStorage();
	}
}
