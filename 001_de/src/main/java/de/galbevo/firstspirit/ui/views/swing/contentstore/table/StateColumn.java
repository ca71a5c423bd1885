/*
 * Table column that marks datasets which are deleted in a temporal schema but still released,
 * shows a trash icon for them and deletes them when executed. The keys of such datasets are
 * fetched once from the template's schema session and cached until clearCache is called. Callers
 * must clear the cache after deletions or reloads to see current state. The delete permission
 * decides whether the icon is active and whether execution does anything.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContentUtil;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.State;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.awt.Color;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.table.TableColumn;

/**
 * The state column can be used to indicate the "deletion-state" of datasets.
 */
public class StateColumn implements Column<RenderableValue>, Caching, Executable, ToolTipProviding
{
	/**
	 * Built once at class load as a greyed copy of the trash icon and shown to users without
	 * delete permission.
	 */
	private static final ImageIcon DISABLED_ICON = new ImageIcon(
			ImageUtil.createDisabledImage(ImageUtil.iconToImage(IconLibrary.TRASH)));

	private final SpecialistsBroker _broker;
	private final TableTemplate _template;
	/**
	 * Filled lazily by getDeletableKeys; null means the keys have not been fetched yet.
	 */
	private Set<KeyValue> _deletable;

	public StateColumn(final SpecialistsBroker broker, final TableTemplate template)
	{
		_broker = broker;
		_template = template;
	}

	@Override
	public Class<RenderableValue> getValueType()
	{
		return RenderableValue.class;
	}

	@Override
	public RenderableValue getValue(final Dataset dataset)
	{
		// Datasets that are not deletable get null, so their cell stays empty.
		if (isDeletable(dataset))
		{
			final boolean canDelete = dataset.getPermission().canDeleteLeaf();
			final ImageIcon icon = canDelete ? IconLibrary.TRASH : DISABLED_ICON;
			final String description = _broker.requireSpecialist(LocalizationAgent.TYPE)
					.getMessage("fs-resource.fs.ui.views.swing.contentstore.table.StateColumn_DeletedDataset_WaitingForRelease");
			final State state = new State(Color.GRAY, icon, description);
			return new StateValue(state);
		}

		return null;
	}

	private boolean isDeletable(final Dataset dataset)
	{
		final Entity entity = dataset.getEntity();
		// In a non-temporal schema no dataset counts as deletable; otherwise its key must be
		// among the released-deleted keys.
		return entity.getSession().getSchema().isTemporal() && getDeletableKeys().contains(entity.getKeyValue());
	}

	@Override
	public String getDisplayName()
	{
		// The column has no header text; the tooltip describes it instead.
		return null;
	}

	@Override
	public String getToolTip()
	{
		return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.common.gui.ChooseDeletedDialog_Title");
	}

	@Override
	public boolean isSortable()
	{
		return false;
	}

	/**
	 * The column stands for FS_VALID_FROM, a name for which OrderInformation adds an inverse
	 * FS_RELEASE_TO order.
	 */
	@Override
	public String getAttributeName()
	{
		return "FS_VALID_FROM";
	}

	@Override
	public OrderAttribute getAttribute()
	{
		return OrderAttribute.on(getAttributeName(), _broker.requireSpecialist(LocalizationAgent.TYPE)
				.getMessage("de.galbevo.firstspirit.client_StatusHeading"));
	}

	@Override
	public void setUp(TableColumn tableColumn)
	{
		// Fixed at 16 pixels, just wide enough for the icon.
		tableColumn.setMinWidth(16);
		tableColumn.setPreferredWidth(16);
		tableColumn.setMaxWidth(16);
		tableColumn.setResizable(false);
	}

	@Override
	public void clearCache()
	{
		// drop the cached keys so they are fetched again on next access
		_deletable = null;
	}

	@Override
	public boolean isExecutable(final Dataset dataset)
	{
		return dataset.getPermission().canDeleteLeaf() && isDeletable(dataset);
	}

	@Override
	public void onExecution(final Dataset dataset)
	{
		// Repeats the checks of isExecutable, so a call made without that check neither tracks nor
		// deletes.
		if (dataset.getPermission().canDeleteLeaf() && isDeletable(dataset))
		{
			TrackingUtil.track(_broker, UsageTrackingPoint.SA_CS_DELETE_IN_RELEASE, HitCategory.SA);
			GuiContentUtil.deleteEntity(_broker, dataset);
		}
	}

	private Set<KeyValue> getDeletableKeys()
	{
		if (_deletable == null)
		{
			// Fetches the released-deleted keys for the template's entity type by name; the result
			// is reused for every dataset until clearCache.
			final Session session = _template.getSchema().getSession(true);
			_deletable = session.getReleasedDeleted(_template.getEntityType().getName());
		}

		return _deletable;
	}
}
