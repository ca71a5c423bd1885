/*
 * A view request for opening the form-defaults dialog that carries no response value.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;

/**
 * View-Request zum Öffnen des Dialog 'Vorbelegung'.
 */
public interface OpenFormDefaultsRequest extends ViewRequest<Void> {
    @Override
    public void onSuccess(final Void response);

    /**
     * Empty implementations of all three callbacks, so a caller overrides only the outcome it
     * cares about.
     */
    public static class Adapter implements OpenFormDefaultsRequest {
        @Override
        public void onSuccess(final Void response) {

        }

        @Override
        public void onFailure() {

        }

        @Override
        public void onReject() {

        }
    }
}
