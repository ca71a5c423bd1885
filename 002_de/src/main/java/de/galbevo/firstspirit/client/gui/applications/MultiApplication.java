/*
 * ApplicationService that is itself opened through TYPE and configured by a
 * MultiApplicationConfiguration.
 */
package de.galbevo.firstspirit.client.gui.applications;

public interface MultiApplication extends ApplicationService {

    ApplicationType<MultiApplication, MultiApplicationConfiguration> TYPE = new ApplicationType<MultiApplication, MultiApplicationConfiguration>() {};

}
