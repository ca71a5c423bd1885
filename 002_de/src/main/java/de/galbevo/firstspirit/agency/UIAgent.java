package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.Window;

import javax.swing.ImageIcon;

/**
 * {@link Specialist} for accessing user interface related state/features.
 */
public interface UIAgent {

    public static final SpecialistType<UIAgent> TYPE = new SpecialistType<UIAgent>() {};

    /**
     * The application state. Used when {@link #setStatus(Status) setting}
     * the {@link Status} of the GUI application
     * <p>
     * This gives user agents the ability to update their UI as soon as
     * the application enters a state where user interaction is not possible.
     */
    public static enum Status {
        /**
         * Application is active in some way. User interaction may be not possible.
         */
        RUNNING,
        /**
         * Application is waiting for user interaction.
         */
        WAITING
    }

    /**
     * Labels, icons and descriptions for elements, stores, languages, resolutions, workflow
     * elements and template sets, as shown in the client UI.
     */
    public String getDisplayName(final IDProvider idProvider);

    public ImageIcon getIcon(final IDProvider idProvider);

    public String getHeadline(final Store store);

    public String getDisplayName(final Store.Type logicalType);

    public String getDisplayName(final Language language);

    public String getDisplayName(final Resolution resolution);

    public String getDescription(final Resolution resolution);

    public String getDisplayName(final WorkflowElement workflowElement);

    public String getDescription(final WorkflowElement workflowElement);

    public String getDisplayName(final TemplateSet templateSet);

    /**
     * Text shown in place of an element the user may not access.
     */
    @HideJavaDoc
    public String getNoAccessLabel();

    /**
     * The language in which the strings above are meant to be rendered.
     */
    public Language getDisplayLanguage();

    /**
     * Retrieve the topmost active window of this application.
     *
     * @return the application window
     */
    public Window getApplicationWindow();

    /**
     * Retrieve the program icon for this {@link UIAgent}.
     *
     * @return the program icon.
     */
    public java.awt.Image getApplicationIcon();

    /**
     * Set the current status of the GUI application
     *
     * @param status the status of the GUI application
     */
    public void setStatus(final Status status);

}
