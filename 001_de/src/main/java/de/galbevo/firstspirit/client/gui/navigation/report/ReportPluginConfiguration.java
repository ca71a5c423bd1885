/*
 * Presents a reporting data access plugin as a navigation card, supplying its icon, label, border
 * color, content, header and status label. It registers itself as the provider of the card header
 * and status aspects. The content component is built once on first request and then shared by
 * start, the status label and anything else that asks for it. Icons come from the plugin and fall
 * back to built-in ones, and each is cached per selection state.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.navigation.aspects.CardHeaderComponentProviding;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StatusComponentProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ReportPluginConfiguration<T> implements NavigationCardConfiguration, CardHeaderComponentProviding, StatusComponentProviding {
    private final BaseContext _context;
    private final ReportingDataAccessPluginWrapper<T> _plugin;
    private final AspectMap _aspects;
    /**
     * Keyed by the selected flag, so it holds at most two icons. The fallback icon is cached as
     * well, so the plugin is asked only once per state.
     */
    private final Map<Boolean, Icon> _iconCache;
    private ReportPluginComponent<T> _component;
    private ReportPluginStatusComponent _status;
    private ReportPluginHeaderComponent<T> _header;

    public static <D> ReportPluginConfiguration<D> from(BaseContext context, ReportingDataAccessPluginWrapper<D> plugin) {
        return new ReportPluginConfiguration<>(context, plugin);
    }

    private ReportPluginConfiguration(BaseContext context, ReportingDataAccessPluginWrapper<T> plugin) {
        this._context = context;
        this._plugin = plugin;
        this._aspects = new AspectMap();
        // Registering itself under both types lets getAspect return this configuration for them.
        this._aspects.put(CardHeaderComponentProviding.TYPE, this);
        this._aspects.put(StatusComponentProviding.TYPE, this);
        this._iconCache = new HashMap();
    }

    public ReportingDataAccessPluginWrapper<T> getPlugin() {
        return this._plugin;
    }

    public BaseContext getContext() {
        return this._context;
    }

    @Override
    public Icon getIcon(boolean selected) {
        // For example, if the first getIcon(true) call finds that the plugin icon is null or that
        // it throws, navigationCardReportActive is cached and returned, and later calls return it
        // without asking the plugin.
        Icon cached = this._iconCache.get(Boolean.valueOf(selected));
        if (cached != null) {
            return cached;
        }
        try {
            Image<?> image = this._plugin.getReportIcon(selected);
            Icon icon = Images.getIcon(image, null);
            if (icon != null) {
                this._iconCache.put(Boolean.valueOf(selected), icon);
                return icon;
            }
        } catch (Exception e) {
            // A failure is logged and handled like a missing icon.
            Logging.logError("Failed to get ReportPlugin icon!", e, ReportPluginConfiguration.class);
        }
        Icon defaultIcon = selected ? IconLibrary.navigationCardReportActive : IconLibrary.navigationCardReport;
        this._iconCache.put(Boolean.valueOf(selected), defaultIcon);
        return defaultIcon;
    }

    @Override
    public Color getBorderColor() {
        return FsColors.NavigationBorder.DEFAULT_COLOR;
    }

    @Override
    public String getText() {
        return this._plugin.getLabel();
    }

    /**
     * Synchronized so that concurrent first calls build only one component.
     */
    @Override
    public synchronized ReportPluginComponent<T> getComponent() {
        if (this._component == null) {
            this._component = new ReportPluginComponent<>(this._context, this._plugin);
        }
        return this._component;
    }

    /**
     * Builds the component if needed, fills its fields from the given values and runs a search.
     */
    public void start(ParameterMap parameter) {
        getComponent().start(parameter);
    }

    @Override
    public JComponent getCardHeaderComponent() {
        if (this._header == null) {
            this._header = new ReportPluginHeaderComponent<>(this);
        }
        return this._header;
    }

    /**
     * The first call creates the label at progress 0 of 0 and connects it to the result panel's
     * progress. Later calls return the same label and also refresh the component's parameter
     * fields.
     */
    @Override
    public JLabel getStatusComponent() {
        if (this._status == null) {
            this._status = new ReportPluginStatusComponent(this._context);
            this._status.setProgress(0, 0);
            getComponent().addListener(new ContinuousReportPanel.ProgressListener() {
                @Override
                public void onProgress(int loaded, int total) {
                    ReportPluginConfiguration.this._status.setProgress(loaded, total);
                }
            });
        } else {
            ReportPluginComponent<T> myComponent = getComponent();
            myComponent.update();
        }
        return this._status;
    }

    @Override
    public void setContext(NavigationCardContext context) {
    }

    @Override
    public <A> A getAspect(AspectType<A> aspectType) {
        return this._aspects.get(aspectType);
    }
}
