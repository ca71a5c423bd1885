package de.galbevo.firstspirit.report.tracking;

import com.google.common.annotations.GwtCompatible;

/**
 * This enum defines the categories to differentiate between. You can use it to distinguish between the
 * different modules and use cases of the application.
 */
@GwtCompatible
public enum HitCategory {
    /**
     * setCategory(HitCategory) stores the constant name, not this screen name.
     */
    SA("SiteArchitect"),
    CC("ContentCreator"),
    RV("RepositoryViewer"),
    SRV("Server"),
    SM("ServerManger"),
    MOD("Module"),
    API("API"),
    UNKNOWN("Unknown");

    private final String _screenName;

    HitCategory(final String screenName) {
        _screenName = screenName;
    }

    public String getScreenName() {
        return _screenName;
    }
}
