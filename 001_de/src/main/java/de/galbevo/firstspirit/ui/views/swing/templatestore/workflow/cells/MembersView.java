/*
 * Lets a user pick project users, groups or both, and keeps the choice in a Members holder between
 * setValue and getValue. The caller must call setValue before getWidget, because getWidget builds
 * a fresh MembersPicker and fills it from the current Members. getValue copies the picker's
 * selection back into that same Members object, but only for the kinds named in the mode set, and
 * returns it. Members objects are built by createMembersFromNames, which looks up login and group
 * names through the project members agent. For any name it cannot find, it puts in an inert
 * placeholder, so every given name still produces an entry.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.ExternalGroup;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ProjectMembersAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

public class MembersView implements SwingDialogView
{
	/**
	 * Modus für die Entscheidung, ob der Picker Benutzer, Gruppen oder beides beinhalten soll.
	 */
	public enum Mode
	{
		USERS,
		GROUPS
	}

	/**
	 * Stays null until getWidget runs; getValue uses that null to tell whether a picker ever
	 * existed.
	 */
	private MembersPicker _membersPicker;
	private final SpecialistsBroker _broker;
	/**
	 * Decides which lists getValue writes back. The set is stored as passed in.
	 */
	private final EnumSet<Mode> _mode;
	/**
	 * Filled by setValue. getWidget reads its lists directly, so it must be set first.
	 */
	private Members _members;

	/**
	 * Konstruiert einen Members-View.
	 *
	 * @param broker Der Specialists-Broker.
	 * @param mode Der Modus, der die Art der enthaltenen Picklists spezifiziert.
	 */
	public MembersView( SpecialistsBroker broker, EnumSet<Mode> mode )
	{
		_broker = broker;
		_mode = mode;
	}

	@Override
	public JComponent getWidget()
	{
		// Each call replaces any earlier picker, and getValue reads only the latest one.
		_membersPicker = new MembersPicker( _broker, _mode );

		// Both lists are handed to the picker whatever the mode; the mode only limits what comes
		// back.
		_membersPicker.setSelectedUsers( _members.users );
		_membersPicker.setSelectedGroups( _members.groups );

		return _membersPicker.getComponent();
	}

	@Override
	public Icon getIcon()
	{
		return IconLibrary.usersIcon;
	}

	@Override
	public Icon getSmallIcon()
	{
		return IconLibrary.usersIconSmall;
	}

	@Override
	public void setValue( Object value )
	{
		_members = (Members) value;
	}

	@Override
	public Object getValue()
	{
		// If getWidget was never called, the Members given to setValue is returned unchanged.
		if( _membersPicker != null )
		{
			// Kinds outside the mode are left alone. For example, with mode {USERS} the groups
			// passed in through setValue come back untouched.
			if( _mode.contains( Mode.GROUPS ) )
			{
				_members.groups = _membersPicker.getSelectedGroups();
			}
			if( _mode.contains( Mode.USERS ) )
			{
				_members.users  = _membersPicker.getSelectedUsers();
			}
		}
		// The instance given to setValue is changed in place and returned, not copied.
		return _members;
	}

	/**
	 * Die Mitgliedertypen als Wrapper-Objekt.
	 */
	public static class Members
	{
		/**
		 * These fields are package-private so getValue can swap the lists in place.
		 */
		List<User> users;
		List<Group> groups;

		/**
		 * Private, so outside code obtains instances only through createMembersFromNames.
		 */
		private Members( List<User> users, List<Group> groups )
		{
			this.users = users;
			this.groups = groups;
		}

		/**
		 * @return Alle Benutzer als Logins.
		 */
		public List<String> getUserNames()
		{
			// Names keep the order of the users list; a placeholder contributes the login it was
			// created with.
			final List<String> names = new LinkedList<String>();
			for ( final User user : users )
			{
				names.add( user.getLoginName() );
			}
			return names;
		}

		/**
		 * @return Alle Gruppen als Namen.
		 */
		public List<String> getGroupNames()
		{
			final List<String> names = new LinkedList<String>();
			for ( final Group group : groups )
			{
				names.add( group.getName() );
			}
			return names;
		}
	}

	/**
	 * Erzeugt eine Auswahlliste von Mitgliedern anhand von Nutzer- und Gruppennamen.
	 *
	 * Bekannte Benutzer und Gruppen werden bevorzugt ausgewählt. Falls diese Objekte nicht vorhanden sind,
	 * werden dummy-Objekte angelegt. Von diesen geht aber keine Funktionalität auf.
	 *
	 * @param users Liste an Loginnamen von Nutzern die als bereits ausgewählt gesetzt sein sollen.
	 * @param groups Liste an Namen von Gruppen die als bereits ausgewählt gesetzt sein sollen.
	 * @return Members Wrapper-Objekt über Benutzer und Gruppen.
	 */
	public static Members createMembersFromNames(SpecialistsBroker broker, List<String> users, List<String> groups )
	{
		// Every lookup below goes through this one agent taken from the broker.
		final ProjectMembersAgent projectMembersAgent = broker.requireSpecialist( ProjectMembersAgent.TYPE );

		List<User> userList = new LinkedList<User>();
		// A null name list gives an empty list, never null, so getUserNames and getGroupNames can
		// always iterate.
		if ( users != null )
		{
			for ( final String login : users )
			{
				User user = projectMembersAgent.getUserByLogin( login );

				if ( user == null )
				{
					// A login with no match gets a placeholder, so the output matches the input in
					// length and order. For example, ["known","missing"] gives [the real user,
					// UnknownUser("missing")].
					user = new UnknownUser( login );
				}

				userList.add( user );
			}
		}

		List<Group> groupList = new LinkedList<Group>();
		if ( groups != null )
		{
			for ( final String name : groups )
			{
				// Duplicate names are not merged; each one produces its own entry.
				Group group = projectMembersAgent.getGroupByName( name );

				if ( group == null )
				{
					group = new UnknownGroup( name );
				}

				groupList.add( group );
			}
		}

		return new Members( userList, groupList );
	}


	/**
	 * Klasse zur Repräsentanz von nicht bekannten Benutzern ohne funktionalität. Dummy-Objekt.
	 */
	private static class UnknownUser implements User
	{
		private final String _login;

		public UnknownUser( String login )
		{
			_login = login;
		}

		@Override
		public String getLoginName()
		{
			return _login;
		}

		@Override
		public void setLoginName( String name )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setLoginPassword( String password )
		{
			throw new UnsupportedOperationException();
		}

		public boolean verifyPassword( String password )
		{
			return false;
		}

		@Override
		public String getRealname()
		{
			return null;
		}

		@Override
		public void setRealname( String name )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getEMail()
		{
			return null;
		}

		@Override
		public void setEMail( String email )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getPhoneNumber()
		{
			return null;
		}

		@Override
		public void setPhoneNumber( String phone )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAbbreviation()
		{
			return null;
		}

		@Override
		public void setAbbreviation( String abbreviation )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isLDAPUser()
		{
			return false;
		}

		@Override
		public void setLDAPUser( boolean isLDAP )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getLDAPSection()
		{
			return null;
		}

		public void setLDAPSection( String section )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isAdmin()
		{
			return false;
		}

		@Override
		public boolean getAdminMode() throws SecurityException
		{
			return false;
		}

		@Override
		public boolean isServerAdmin()
		{
			return false;
		}

		@Override
		public void setAdminMode( boolean admin ) throws SecurityException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isProjectAdmin( Project project )
		{
			return false;
		}

		@Override
		public Map<String, String> getUserBindings()
		{
			return Collections.emptyMap();
		}

		@Override
		public void setUserBindings( Map<String, String> userBindings )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Map<String, String> getFiletypeBindings()
		{
			return Collections.emptyMap();
		}

		@Override
		public void setFiletypeBindings( Map<String, String> fileTypeBindings ) throws IOException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int getType()
		{
			// compareTo compares this against the other principal's type before it looks at names.
			return 1;
		}

		@Override
		public String getName()
		{
			return _login;
		}

		@Override
		public long getId()
		{
			return 0;
		}

		@Override
		public boolean isActive()
		{
			return false;
		}

		@Override
		public void setActive( boolean active )
		{
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings( "deprecation" )
		public List<ExternalGroupDTO> getGroups()
		{
			return Collections.emptyList();
		}

		public Collection<ExternalGroup> getExternalGroups()
		{
			return Collections.emptyList();
		}

		@Override
		public int compareTo( Principal o )
		{
			// When types differ, this user sorts first. UnknownGroup returns 1 in the same case,
			// so a placeholder user compared with a placeholder group gives -1, and the reverse
			// gives 1.
			if( o.getType() != getType() )
			{
				return -1;
			}

			// Within the same type, order is String.compareTo on the names, which is
			// case-sensitive.
			return getName().compareTo( o.getName() );
		}
	}


	/**
	 * Klasse zur Repräsentanz von nicht bekannten Gruppen ohne Funktionalität. Dummy-Objekt.
	 */
	private static class UnknownGroup implements Group
	{
		private final String _name;

		public UnknownGroup( String name )
		{
			_name = name;
		}

		public int getType()
		{
			return 0;
		}

		@Override
		public String getName()
		{
			return _name;
		}

		@Override
		public long getId()
		{
			return 0;
		}

		@Override
		public void setName( String name )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public User[] getUsers()
		{
			// Returns an empty array rather than null, so callers can loop over it without a
			// check.
			return new User[0];
		}

		public boolean addUser( User user ) throws IllegalArgumentException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void addUsers( User[] users ) throws IllegalArgumentException
		{
			throw new UnsupportedOperationException();
		}

		public boolean removeUser( User user )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeUsers( User[] users )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isAdmin()
		{
			return false;
		}

		@Override
		public void setAdmin( boolean admin )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isEveryone()
		{
			return false;
		}

		@Override
		public boolean isExternal()
		{
			return false;
		}

		@Override
		public boolean isMember( User user )
		{
			return false;
		}

		public long getProjectID()
		{
			return 0;
		}

		@Override
		public String getEmail()
		{
			return null;
		}

		@Override
		public void setEmail( String email )
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int compareTo( Principal o )
		{
			// When types differ, this group sorts after the other principal, the mirror of
			// UnknownUser.compareTo.
			if(o.getType() != getType() )
			{
				return 1;
			}

			return getName().compareTo( o.getName() );
		}
	}
}
