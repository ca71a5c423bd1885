/*
 * Maps each web scope to one of three pluggability settings through a get and set pair.
 * Implementations decide what USE_GLOBAL_SETTING resolves to.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.module.WebEnvironment;

public interface WebAppConfigContainer
{
    PluggabilitySetting getPluggabilitySetting(WebEnvironment.WebScope scope);

    void setPluggabilitySetting(WebEnvironment.WebScope scope, PluggabilitySetting value);

    static public enum PluggabilitySetting
    {
        USE_GLOBAL_SETTING,
        ACTIVE,
        INACTIVE;
    }
}
