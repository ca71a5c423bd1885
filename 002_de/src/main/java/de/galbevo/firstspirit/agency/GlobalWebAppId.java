package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.server.module.WebAppType;

/**
 * {@link GlobalWebAppId} defines some global/generic {@link WebAppId}s.
 */
public interface GlobalWebAppId extends WebAppId {

    //Global IDs
    GlobalWebAppId ROOT = Factory.create(WebAppType.FS5ROOT.getId());
    GlobalWebAppId WEBMON = Factory.create(WebAppType.FS5WEBMON.getId());
    GlobalWebAppId PREVIEW = Factory.create(WebAppType.FS5PREVIEW.getId());
    GlobalWebAppId STAGING = Factory.create(WebAppType.FS5STAGING.getId());
    GlobalWebAppId WEBEDIT = Factory.create(WebAppType.FS5WEBEDIT.getId());

    /**
     * Alias of WEBEDIT; both refer to the same instance.
     */
    @Deprecated
    GlobalWebAppId WEBEDI = GlobalWebAppId.WEBEDIT;

    /**
     * Gets the "global" ID of this {@link GlobalWebAppId}.
     * @return the global ID
     */
    String getGlobalId();

}
