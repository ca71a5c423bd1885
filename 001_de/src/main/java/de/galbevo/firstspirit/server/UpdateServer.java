/*
 * No arguments runs ServerUpdater and a first argument "slaveRestart" runs SlaveRestarter;
 * anything else does nothing.
 */
package de.galbevo.firstspirit.server;

public class UpdateServer
{
	public static void main(String[] args)
	{
		if (args == null || args.length == 0)
		{
			ServerUpdater.main(args);
		}
		else if ("slaveRestart".equals(args[0]))
		{
			SlaveRestarter.main(args);
		}
	}
}
