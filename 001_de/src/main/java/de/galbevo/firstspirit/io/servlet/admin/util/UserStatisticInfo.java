/*
 * Records a user's id and, only when the user object is a UserImpl, the last login date taken from
 * its statistic. The setters can replace either value afterwards.
 */
package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.server.usermanagement.UserStatistic;

import java.io.Serializable;
import java.util.Date;

/**
 * State information of an user
 */
@findbugs.SuppressWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class UserStatisticInfo implements Serializable 
{
	private Date _lastLogin;
	private long _userId;
	
	private static final long serialVersionUID = 7153356235349876155L;

	public UserStatisticInfo (User user) {
		
		_userId = user.getId();
		
		// For any other User implementation the last login stays null, so getLastLogin returns
		// null for that user.
		if(user instanceof UserImpl) {
			UserStatistic statistic = ((UserImpl) user).getStatistic();
			_lastLogin = statistic.getLastLogin();
		}
	}
	
	/* Getter and Setter */

	public Date getLastLogin() {
		return _lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this._lastLogin = lastLogin;
	}

	public long getUserId() {
		return _userId;
	}

	public void setUserId(long userID) {
		_userId = userID;
	}

}
