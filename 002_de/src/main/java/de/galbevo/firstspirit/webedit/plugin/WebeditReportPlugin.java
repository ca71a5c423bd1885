package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.client.plugin.Plugin;
import de.galbevo.firstspirit.webedit.plugin.report.Parameter;
import de.galbevo.firstspirit.webedit.plugin.report.ReportPluginProvider;
import de.galbevo.firstspirit.webedit.plugin.report.ReportPluginRenderer;

import java.util.List;

/** Provides a report view plugin. */
@Deprecated
public interface
	WebeditReportPlugin<T>
	extends Plugin
{
	/**
	 *  Title of the view plugin.
	 *
	 *  @return  title of the view plugin.
	 */
	String
	getTitle();


	/**
	 *  Icon of the view plugin.
	 *
	 *  @param  selected  icon color state.
	 *
	 *  @return  icon of the view plugin.
	 */
	String
	getIcon( boolean selected );


	/**
	 *  The parameters to provide the view with.
	 *
	 *  @return  the parameter list to provide the view with.
	 */
	List<Parameter<?>>
	getParameter();


	/**
	 *  This is the default factory method that creates a provider instance to pull cells from.
	 *  <p>
	 *  You must not return same provider instance over multiple calls and a provider instance
	 *  must not be reused!
	 *  <p>
	 *  Instead either create the instance by hand each call or use a provider factory instance.
	 *
	 *  @return  product instance to provide the view with.
	 */
	ReportPluginProvider<T>
	createProvider();


	/**
	 *  This is the default factory method that creates a renderer instance to render cells.
	 *  <p>
	 *  You must not return same renderer instance over multiple calls and a renderer instance
	 *  must not be reused!
	 *  <p>
	 *  Instead either create the instance by hand each call or use a renderer factory instance.
	 *
	 *  @return  render instance to provide the view with.
	 */
	ReportPluginRenderer<T>
	createRenderer();
}
