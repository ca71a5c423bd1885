/*
 * Registers datasets as a data access source. The constructor fills an aspect map with a fixed
 * styling color. setUp stores the context, and createSessionBuilder, getLabel and getIcon all read
 * that stored context, so setUp must run before any of them. The label is a localized message, and
 * the icon depends on whether the context runs in the WEBEDIT environment.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.PluginStyling;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.awt.Color;

public class DatasetDataAccessPlugin implements DataAccessPlugin<Dataset> {

	/**
	 * Filled once in the constructor; getAspect returns null for any type not put here.
	 */
	private final DataAccessAspectMap _aspects = new DataAccessAspectMap();
	private BaseContext _context;

	public DatasetDataAccessPlugin() {
		// Only the styling aspect is registered, so it is the only aspect this plugin offers.
		_aspects.put( PluginStyling.TYPE, new PluginStyling() {
			@Override
			public Color getColor() {
				return new Color( 0x88, 0x73, 0x60 );
			}
		} );
	}

	@Override
	public void setUp( final BaseContext context ) {
		_context = context;
	}

	@Override
	public void tearDown() {
	}

	@Override
	public <A> A getAspect( final DataAccessAspectType<A> type ) {
		return _aspects.get( type );
	}

	@Override
	public DataAccessSessionBuilder<Dataset> createSessionBuilder() {
		// Each call makes a new builder that shares the context stored by setUp.
		return new DatasetDataAccessSessionBuilder( _context );
	}

	@Override
	public String getLabel() {
		return _context.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "fs-resource.fs.content.report.DatasetReportTitle" );
	}

	@Override
	public Image<?> getIcon() {
		ImageAgent imageAgent = _context.requireSpecialist( ImageAgent.TYPE );
		// In WEBEDIT the icon is loaded from a relative image URL; in other environments it is
		// built from a named UI icon.
		return _context.is( BaseContext.Env.WEBEDIT )
				? imageAgent.getImageFromUrl("views/content.png")
				: imageAgent.getImageFromIcon( UiBridge.getIcon("Content-Store-Content-Simple") );
	}
}
