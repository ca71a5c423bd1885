package de.galbevo.firstspirit.access.schedule;

import java.io.Serializable;

/**
 * JavaBean containing information about runnign DeployTasks.
 * <p/>
 * This class is <b>only</b> intended to be read/set by jsp-taglibs!
 * Developers should <b>never</b> use this class directly!
 *
 */
public class DeployTaskInfoBean implements Serializable
{
	/** {@value} */
	private static final long serialVersionUID = 1l;

	/**
	 * Holds the target URL exactly as set. It is null until setTargetUrl is called, and a null
	 * passed in is stored and returned unchanged.
	 */
	private String _targetUrl;


	/**
	 * <p>Constructor for DeployTaskInfoBean.</p>
	 */
	public DeployTaskInfoBean()
	{
	}


	/**
	 * <p>Getter for the field <code>targetUrl</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getTargetUrl()
	{
		return _targetUrl;
	}


	/**
	 * <p>Setter for the field <code>targetUrl</code>.</p>
	 *
	 * @param targetUrl a {@link java.lang.String} object.
	 */
	public void setTargetUrl( String targetUrl )
	{
		_targetUrl = targetUrl;
	}
}
