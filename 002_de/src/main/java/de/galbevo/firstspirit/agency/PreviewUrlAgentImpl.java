/*
 * Hands out preview URL builders bound to the user service given at construction. Each getter call
 * returns a new builder, so settings made on one builder never carry over to the next.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.UserService;

public class PreviewUrlAgentImpl implements PreviewUrlAgent {

    private final UserService _userService;


    PreviewUrlAgentImpl(UserService userService) {
        _userService = userService;
    }


    @Override
    public MediaPreviewUrlBuilder getMediaBuilder() {
        return new MediaPreviewUrlBuilderImpl(_userService);
    }


    @Override
    public ContentProducerPreviewUrlBuilder getContentProducerBuilder() {
        return new ContentProducerPreviewUrlBuilderImpl(_userService);
    }
}
