/*
 * Builds and shows the client's about box in a single constructor. It gathers the connection host
 * and mode, the user with project and external groups, the active project, the server version, the
 * licence holder, JVM memory figures, runtime and OS details, and the two timings passed in. These
 * fill a localized template in a fixed argument order, and a version header is placed before the
 * result. For a matching licence, Git lines are added to the header.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectMembersAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.dialog.SplashScreen;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.awt.Window;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CMSAboutDialog
	extends SplashScreen
{
	public CMSAboutDialog(Window owner, SpecialistsBroker broker, double projectLoadDuration, double connectionSpeed, String title )
	{

		super( owner, broker, true );

		// Memory and timing figures always get exactly two decimals in the default locale, e.g.
		// 12.5 prints as 12.50.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 2 );
		nf.setMinimumFractionDigits( 2 );

		// Kept as a long because an unlimited heap is reported as Long.MAX_VALUE, which the
		// message shows as "??" instead of megabytes.
		long maxMemory = Runtime.getRuntime().maxMemory();
		double totalMem = Runtime.getRuntime().totalMemory();
		double freeMem = Runtime.getRuntime().freeMemory();
		// Used heap is the allocated total minus its free part, later divided by 1048576 to get
		// megabytes; e.g. 268435456 total with 134217728 free gives 128.00.
		double usedMem = totalMem - freeMem;

		String host;
		String mode;
		Connection connection = broker.requireSpecialist(ServicesBroker.TYPE).getService(AdminService.class).getConnection();

		// HTTP and socket modes include the port in the host text; any other mode shows the host alone.
		switch ( connection.getMode() )
		{
			case ConnectionManager.HTTP_MODE:
				host = connection.getHost() + ':' + connection.getPort();
				mode = " (HTTP)";
				break;
			case ConnectionManager.SOCKET_MODE:
				host = connection.getHost() + ':' + connection.getPort();
				mode = " (Socket)";
				break;
			default:
				host = connection.getHost();
				mode = " (unknown)";
				break;
		}

		LocalizationAgent LA =broker.requireSpecialist( LocalizationAgent.TYPE );

		UserImpl user = (UserImpl)broker.requireSpecialist( UserAgent.TYPE ).getUser();

		ServerManager serverManager = broker.requireSpecialist(ManagerBroker.TYPE).getManager( ServerManager.class);

		final StringBuilder buf =  new StringBuilder();
		buf.append( user.getName() );
		ProjectMembersAgent projectMembersAgent = broker.requestSpecialist(ProjectMembersAgent.TYPE);
		// Project groups appear only with a project context and outside the server manager;
		// otherwise the buffer holds the user name and the external groups line.
		if ( projectMembersAgent != null && !isServerManager() )
		{
			Collection<Group> groupList =  projectMembersAgent.getUserGroups( user );


			buf.append( '\n' );
			buf.append( LA.getMessage( "global_Groups" ) );
			buf.append( " (" );
			buf.append( LA.getMessage( "global_Project" ) );
			buf.append( "): " );
			// Checking hasNext after each name puts ", " only between names, so there is no
			// trailing separator, and an empty collection leaves nothing after the label.
			final Iterator<Group> groupIterator = groupList.iterator();
			while (groupIterator.hasNext())
			{
				final Group group = groupIterator.next();
				buf.append( group.getName() );
				if ( groupIterator.hasNext() )
				{
					buf.append( ", " );
				}
			}
		}

		List<ExternalGroupDTO> externalGroupDTOs = user.getGroups();
		buf.append( '\n' );
		buf.append( LA.getMessage( "global_Groups" ) );
		buf.append( " (" );
		buf.append( LA.getMessage( "global_External" ) );
		buf.append( "): " );
		final Iterator<ExternalGroupDTO> externalGroupDTOIterator = externalGroupDTOs.iterator();
		while (externalGroupDTOIterator.hasNext())
		{
			final ExternalGroupDTO group = externalGroupDTOIterator.next();
			buf.append( group.getName() );
			if ( externalGroupDTOIterator.hasNext() )
			{
				buf.append( ", " );
			}
		}

		ProjectAgent projectAgent = broker.requestSpecialist( ProjectAgent.TYPE );

		String licenseUser = serverManager.getLicenseUser();

		String launcherVersion = System.getProperty("launcher.version");
		// Argument order must match the template placeholders; the project slot is empty without a
		// project or inside the server manager, and a missing launcher.version property falls back
		// to a localized unknown text.
		String msg = LA.getMessage( "de.galbevo.firstspirit.client_AboutDialog.text", new String[] {
				host + mode,
				projectAgent != null && !isServerManager() ? projectAgent.getName() + " (ID: " + projectAgent.getId() + ')' :
						"",
				buf.toString(),
				serverManager.getDisplayServerVersionString(),
				licenseUser,
				nf.format( usedMem / 1048576 ),
				maxMemory != Long.MAX_VALUE ? nf.format( maxMemory / 1048576.0 ) :
						"??",
				OsUtil.getJavaRuntimeVersion() + ' ' + OsUtil.getArchDataModel() + "bit " + OsUtil.getJvmVendor(),
				launcherVersion == null ? LA.getMessage( "fs-resource.global_Unknown" ) : launcherVersion,
				OsUtil.getOSName() + ' '  + OsUtil.getOSVersion() + ' ' + OsUtil.getOSArch(),
				nf.format( projectLoadDuration ),
				nf.format( connectionSpeed )
		} );

		// Locale.ENGLISH keeps the case-insensitive match independent of the default locale; Git
		// lines are added only for a matching licence holder with a non-empty branch.
		boolean isEsLicense = licenseUser.toLowerCase( Locale.ENGLISH ).contains( "e-spirit" );

		String text;
		if ( isEsLicense && !StringUtil.isEmpty( VersionManager.getGitBranch() ) )
		{
			text =
					title + ' ' + VersionManager.getDisplayVersionWithRevision() +
							"\nGit branch: " + VersionManager.getGitBranch() +
							"\nGit commit: " + VersionManager.getGitCommit() +
							"\nGit commit date: " + VersionManager.getGitCommitDate() +
							'\n' + msg;
		}
		else
		{
			text = title + ' ' + VersionManager.getDisplayVersionWithRevision() + '\n' + msg;
		}

		setDetails( text );
		GuiUtil.centerWindowOnScreen( this );
		setVisible( true );
		toFront();

	}
}
