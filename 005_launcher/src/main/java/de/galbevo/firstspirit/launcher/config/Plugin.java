/*
 * Holds one launcher plugin entry read from a plugin element in the application descriptor: type,
 * label, optional description, URL and two optional icons. The four text fields carry Gson
 * annotations, so they serialize under the names type, label, description and url. When Gson is
 * set to include only exposed fields, the icon fields are left out. Configuration matches a
 * plugin's type against its own type to decide whether it is a primary plugin.
 */
package de.galbevo.firstspirit.launcher.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.galbevo.firstspirit.launcher.utils.StringUtils;

import org.jetbrains.annotations.Nullable;

public class Plugin
{
    @Expose
    @SerializedName("type")
    private String _type;

    @Expose
    @SerializedName("label")
    private String _label;

    @Expose
    @SerializedName("description")
    private String _description;

    @Expose
    @SerializedName("url")
    private String _url;

    private PluginIcon _iconWhiteBackground;
    private PluginIcon _iconDarkBackground;

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        this._type = type;
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
        this._label = label;
    }

    @Nullable
    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        // An empty description is normalised via StringUtils.notEmpty, which is why the getter is
        // nullable.
        this._description = StringUtils.notEmpty(description);
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        this._url = url;
    }

    @Nullable
    public PluginIcon getIconWhiteBackground()
    {
        return _iconWhiteBackground;
    }

    public void setIconWhiteBackground(PluginIcon iconWhiteBackground)
    {
        this._iconWhiteBackground = iconWhiteBackground;
    }

    @Nullable
    public PluginIcon getIconDarkBackground()
    {
        return _iconDarkBackground;
    }

    public void setIconDarkBackground(PluginIcon iconDarkBackground)
    {
        this._iconDarkBackground = iconDarkBackground;
    }
}
