package de.galbevo.firstspirit.launcher;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.config.Plugin;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an {@link ApplicationController application} as {@code data transfer object}.
 *
 */
public class ApplicationDTO implements Comparable<ApplicationDTO> {

    /** Type of the application, normally the plugin type or the title of legacy configurations. */
    @Expose
    @SerializedName("type")
    @NotNull
    private final String _type;

    /** Display name of the application */
    @Expose
    @SerializedName("displayName")
    @NotNull
    private final String _displayName;

    /** URL to the source configuration of this application. */
    @Expose
    @SerializedName("url")
    @NotNull
    private final String _url;

    /** Current server URL of this application (<b>only</b> the host and port without any path). */
    @Expose
    @SerializedName("serverUrl")
    @NotNull
    private String _serverUrl;

    /** Server name of this application. */
    @Expose
    @SerializedName("serverName")
    @Nullable
    private String _serverName;

    /** Project name (not display name) of this application. */
    @Expose
    @SerializedName("project")
    @Nullable
    private String _project;

    /** Flag if this application is the primary application. */
    @Expose
    @SerializedName("primary")
    private final boolean _isPrimaryApplication;

    /**
     * Creates a new application for the given {@link Configuration configuration}.
     *
     * @param configuration        The associated {@link Configuration}.
     * @param isPrimaryApplication Flag if this application is the primary launcher application.
     */
    public ApplicationDTO(@NotNull final Configuration configuration, final boolean isPrimaryApplication) {
        _displayName = configuration.getTitle();
        _isPrimaryApplication = isPrimaryApplication;

        // Legacy types get a "LEGACY " prefix so they cannot match a plugin type of the same name;
        // legacy entries have no server name or project.
        if (configuration.isLegacy()) {
            _type = "LEGACY " + _displayName;
            _url = configuration.getUrl();
            _serverUrl = configuration.getUrl();
        } else {
            final String type = configuration.getType();
            _type = (type != null ? type : _displayName);
            // Non-legacy configurations must provide source URL and server URL, otherwise
            // construction throws NullPointerException.
            _url = Objects.requireNonNull(configuration.getSourceUrl());
            _serverUrl = Objects.requireNonNull(configuration.getUrl());
            _serverName = configuration.getServerName();
            _project = configuration.getProject();
        }
    }

    @NotNull
    public String getType() {
        return _type;
    }

    @NotNull
    public String getDisplayName() {
        return _displayName;
    }

    @NotNull
    public String getUrl() {
        return _url;
    }

    @Nullable
    public String getServerUrl() {
        if (_serverUrl == null) {
            final String[] split = _url.split("/");
            if (split.length >= 3) {
                _serverUrl = split[0] + "//" + split[2];
            }
        }
        return _serverUrl;
    }

    public boolean isPrimaryApplication() {
        return _isPrimaryApplication;
    }

    @Nullable
    public String getServerName() {
        return _serverName;
    }

    @Nullable
    public String getProject() {
        return _project;
    }

    @Override
    public int compareTo(@NotNull final ApplicationDTO o) {
        return getDisplayName().compareTo(o.getDisplayName());
    }

    /**
     * Hashes on type, server URL and project, the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getType(), getServerUrl(), getProject());
    }

    /**
     * Checks only for type, server and project.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof ApplicationDTO) {
            final ApplicationDTO other = (ApplicationDTO) obj;
            // Display name and URL are ignored, so the same type on the same server and project
            // counts as one last-used entry.
            return Objects.equals(getType(), other.getType()) &&
                Objects.equals(getServerUrl(), other.getServerUrl()) &&
                Objects.equals(getProject(), other.getProject());
        }
        return false;
    }

    @NotNull
    public static ApplicationDTO from(@NotNull final Plugin plugin, final boolean isPrimaryApplication) {
        final Configuration configuration = new Configuration();
        configuration.setType(plugin.getType());
        configuration.setUrl(plugin.getUrl());
        // The plugin description fills the project field.
        configuration.setProject(plugin.getDescription());
        configuration.setSourceUrl(plugin.getUrl());
        configuration.setTitle(plugin.getLabel());
        return new ApplicationDTO(configuration, isPrimaryApplication);
    }

}
