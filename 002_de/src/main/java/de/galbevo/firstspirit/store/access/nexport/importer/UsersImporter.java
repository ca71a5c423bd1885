/*
 * Imports users from an export's Users.xml and links them to the target project. analyse returns
 * one reference per exported user, keyed by login name. contextInit matches each exported user to
 * a local user by login name, creates missing ones with a random password, records the
 * old-to-local id pair, adds the user to the project and flags the project as changed.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The importer for users.
 *
 */
public class UsersImporter extends AbstractGlobalImporter {	
	private static final Class<?> LOGGER = UsersImporter.class;

	/**
	 * Length in characters passed to PasswordUtil for passwords of newly created users.
	 */
	private static final int RANDOM_PASSWORD_LENGTH = 12;

	/**
	 * Creates a UsersImporter
	 */
	public UsersImporter() {
		super(ExportUtil.GlobalExport.USERS);
	}

	@Override
	public Set<NamedObjectReference> analyse(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
		final Set<NamedObjectReference> result = new HashSet<>();

		@SuppressWarnings("unchecked") final List<UserDTO> users =
				(List<UserDTO>) this.load(context, fileHandleProvider, "Users.xml", "Project");

		if(users != null) {
			for(final UserDTO user : users) result.add(
					new NamedObjectReference(User.class, context.getNameGid("User", user.getLoginName()))
			);
		}

		return result;
	}


	@Override
	public void contextInit(BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {
		final ProjectDTO project = getNewProject(context);
		final UserManager userManager = context.getManager(UserManager.class);

		@SuppressWarnings("unchecked") final List<UserDTO> users =
				(List<UserDTO>) this.load(context, fileHandleProvider, "Users.xml", "Project");

		if (users != null) {

			for(final UserDTO exportedUser : users) {
			
				// check if the user already exists.
				UserDTO localUser = userManager.getUserByLoginName(exportedUser.getLoginName());
				// Only users with no local account of that login name are created; an existing
				// local user is reused unchanged.
				if(localUser == null) {
					try {
						// The exported password is not reused: the new account gets a random
						// 12-character password, which is set again after setValues and reported
						// through a warning.
						String password = new String(PasswordUtil.generateRandomPassword(RANDOM_PASSWORD_LENGTH));					
						localUser = userManager.createUser(exportedUser.getLoginName(), password);
						localUser.setValues(exportedUser, false);
						localUser.setPassword(password);
						context.logWarning("Warning: User '" + exportedUser.getLoginName() + "' created, a random password was assigned", LOGGER);
					} catch (DuplicateUserException e) {
						// A duplicate login at this point is wrapped in an unchecked exception and
						// ends the import.
						throw new IllegalStateException(e);
					}
				}

				// For example, an exported user with id 17 whose login matches local id 42 is
				// recorded as 17 to 42, whether the user existed or was just created.
				addId(context, exportedUser.getId(), localUser.getId());
				project.addUser(localUser);
				ProjectImporter.setProjectChanged(context, true);
			}
		}		
	}

}
