package de.galbevo.firstspirit.agency;

/**
 * OSGi service to open help pages
 */
public interface HelpAgent {
    /**
     * Key used to look this specialist up through the broker.
     */
    SpecialistType<HelpAgent> TYPE = new SpecialistType<HelpAgent>(null) {
    };

    /**
     * Opens help page for given URL
     *
     * @param url URL in ODFS for desired help page
     */
    void searchOdfs(String url);

    /**
     * Opens help page for given URL
     *
     * @param url URL for desired help page
     */
    void showHelpURL(String url);

}
