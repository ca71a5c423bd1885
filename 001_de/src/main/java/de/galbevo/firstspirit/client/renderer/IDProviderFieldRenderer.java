/*
 * Renders IDProvider store elements as text, tooltip and icon for UI fields. An instance holds
 * either a GuiHost (public constructor) or a UIAgent (employing) for looking up display names, and
 * if both are null getText returns an empty string. Tooltips and icons come from the element
 * itself. resolveIcon maps a reference type identifier to the icon of one of five store element
 * classes.
 */
package de.galbevo.firstspirit.client.renderer;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.gui.FieldRenderer;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;

/**
 * Default field renderer implementation for IDProviders using the {@link UIAgent}.
 *
 */
public class IDProviderFieldRenderer implements FieldRenderer<IDProvider> {
    @Nullable
	private final GuiHost _host;
	@Nullable
    private final UIAgent _uiAgent;

    public IDProviderFieldRenderer(@Nullable final GuiHost host) {
        this(host, null);
    }

    private IDProviderFieldRenderer(@Nullable final GuiHost host, @Nullable final UIAgent uiAgent) {
        _host = host;
        _uiAgent = uiAgent;
    }

    @Nonnull
	public static IDProviderFieldRenderer employing(@Nullable final UIAgent uiAgent) {
        return new IDProviderFieldRenderer(null, uiAgent);
    }

    @Nonnull
	@Override
    public String getText(@Nullable final IDProvider element) {
        // A null element gives an empty string. The agent is tried before the host, although each
        // construction path sets only one of them.
        if (element == null) {
            return "";
        } else if (_uiAgent != null) {
            return _uiAgent.getDisplayName(element);
        } else if (_host != null) {
            return AccessImplUtil.getDisplayName(_host, element);
        }

        return "";
    }

    @Nullable
	@Override
    public String getTooltip(@Nullable final IDProvider element) {
        // The reference name is shown only when the element's permission allows seeing it;
        // otherwise, and for null, there is no tooltip.
        return (element != null && element.getPermission().canSee()) ? element.getReferenceName() : null;
    }

    @Nullable
	@Override
    public Icon getIcon(@Nullable final IDProvider element) {
        return (element == null) ? null : StoreElementIcons.getIcon(element);
    }

    @Nullable
	@Override
    public Icon resolveIcon(@Nullable final String identifier) {
        // An identifier that ReferenceType cannot map yields null here and ends in the null
        // result, as does any type other than the five listed.
        final ReferenceType type = ReferenceType.typeOf(identifier);

        if (type != null) {
            switch (type) {
                case DOCUMENTGROUP:
                    return StoreElementIcons.getIcon(DocumentGroup.class);
                case PAGEREF:
                    return StoreElementIcons.getIcon(PageRef.class);
                case PAGEREFFOLDER:
                    return StoreElementIcons.getIcon(PageRefFolder.class);
                case MEDIA:
                    return StoreElementIcons.getIcon(Media.class);
                case MEDIAFOLDER:
                    return StoreElementIcons.getIcon(MediaFolder.class);
				default:
					break;
            }
        }

        return null;
    }
}
