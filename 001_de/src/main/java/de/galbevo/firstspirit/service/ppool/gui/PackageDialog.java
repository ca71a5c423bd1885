/*
 * Lets the user pick a package from the package pool and act on it, with the mode given at
 * construction deciding which buttons are wired and shown. ChoosePackagePanel reports selection
 * changes, which enable the buttons according to the current user's rights, and activations, which
 * click the mode's default button. Deleting locks the package, deletes it, posts an event,
 * refreshes the list and unlocks it in a finally block; blocking subscriptions lead to a
 * confirmation and one retry that deletes them first. The constructor builds the window and shows
 * it modally, so it only returns after the dialog is hidden.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.UnableToDeletePackageException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolEvents;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Modal dialog for selecting, editing and deleting packages.
 */
public class PackageDialog extends SelfDisposingDialog {
	/**
	 * Mode constant for editing selected package in this dialog.
	 */
	public static final int EDIT = 0;
	/**
	 * Mode constant for publishing selected package in this dialog.
	 */
	public static final int PUBLISH = 1;
	/**
	 * Mode constant for creating a new package in this dialog.
	 */
	public static final int CREATE = 2;


	/**
	 * Overwritten by the constructor; with a value other than EDIT, PUBLISH or CREATE no button is
	 * wired or added, and the default title is used.
	 */
	private int _packageMode = EDIT;

	/**
	 * All four buttons are created in initGui, but only the ones for the current mode are added to
	 * the button line; selectionChanged still toggles all four.
	 */
	private JButton _delete;
	private JButton _edit;
	private JButton _publish;
	private JButton _properties;

	private final GuiHost _host;
	private final PackageManager _packageService;

	private static final Class<PackageDialog> LOGGER = PackageDialog.class;

	/**
	 * Last package reported by the panel, or null when nothing is selected; every button listener
	 * reads it at click time, not at wiring time.
	 */
	private de.galbevo.firstspirit.access.packagepool.Package _selectedPackage;

	private ChoosePackagePanel _choosePackagePanel;

	/**
	 * Derived from the host and used only by the create flow.
	 */
	private SpecialistsBroker _broker;

	/**
	 * Creates a package dialog for selecting, editing, creating and deleting packages.
	 *
	 * @param packageService the package service
	 * @param host           the gui host
	 * @param mode           the mode to start this dialog with
	 */
	public PackageDialog(PackageManager packageService, GuiHost host, int mode) {
		super(host.getMasterFrame());

		this._packageService = packageService;
		this._host = host;
		this._broker = GuiHostDelegatingSpecialistsBroker.from(_host);
		this._packageMode = mode;

		// Must run after the fields above are set, because it reads the host, mode and package
		// service; it also makes the dialog visible, which blocks here while the dialog is modal.
		initGui();
	}

	private void initGui() {
		this.setModal(true);

		// The key depends on the mode; the resolved text is used both as the window title and as
		// the panel's heading.
		String titleString = "firstspirit.gui.client.packagepool.PackageDialog.Title";
		if (_packageMode == PUBLISH) {
			titleString = "firstspirit.gui.client.packagepool.PackageDialog.Title_Publish";
		}
		titleString = _host.getResourceBundle().getString(titleString);
		this.setTitle(titleString);

		JPanel contentPane = new BgrdPanel(new BorderLayout());
		this.setContentPane(contentPane);

		// These callbacks read the four button fields, which are assigned only further down, so
		// they must not fire while this constructor call is still running.
		_choosePackagePanel = new ChoosePackagePanel(GuiHostDelegatingSpecialistsBroker.from(_host), _host.getProject(), _packageService, titleString, new ChoosePackagePanel.PackageSelectionListener() {
			public void selectionChanged(de.galbevo.firstspirit.access.packagepool.Package pack) {
				_selectedPackage = pack;
				if (pack == null) {
					_publish.setEnabled(false);
					_delete.setEnabled(false);
					_properties.setEnabled(false);
					_edit.setEnabled(false);
				} else {
					final User user = _host.getUserService().getUser();
					// Project admins may always act; other users need to be in the package's
					// authorised users for delete, edit and properties, while publishing checks
					// the separate publish users list.
					boolean validUser = user.isProjectAdmin(_host.getProject()) || pack.getAuthorisedUsers().contains(user);
					_delete.setEnabled(validUser);
					_edit.setEnabled(validUser);
					_properties.setEnabled(validUser);
					_publish.setEnabled(user.isProjectAdmin(_host.getProject()) || pack.getPublishUsers().contains(user));
					
					switch (_packageMode) {
						case PUBLISH: {
							_publish.setEnabled(user.isProjectAdmin(_host.getProject()) || pack.getPublishUsers().contains(user));
						}
						break;
					}
				}
			}

			@Override
			public void selected(de.galbevo.firstspirit.access.packagepool.Package selected) {
				// Activating a package reuses the button listeners wired below: edit in EDIT and
				// CREATE mode, publish in PUBLISH mode.
				switch (_packageMode) {
					case EDIT:
					case CREATE:
						_edit.doClick();
						break;
					case PUBLISH:
						_publish.doClick();
				}
			}
		});

		getContentPane().add(_choosePackagePanel, BorderLayout.CENTER);

		final JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btnLine.setOpaque(false);

		_publish = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Publish"));
		_properties = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Properties"));
		_delete = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Delete"));
		_edit = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Edit"));

		// EDIT and CREATE share one layout with edit and delete; PUBLISH shows properties and
		// publish instead.
		switch (_packageMode) {
			case EDIT:
			case CREATE:
				_properties.setOpaque(false);
				_properties.setEnabled(false);
				_properties.addActionListener(new AbstractAction() {
					public void actionPerformed(final ActionEvent e) {
						final de.galbevo.firstspirit.access.packagepool.Package pack = _selectedPackage;
						editPackageProperties(pack, PUBLISH);
					}
				});

				_edit.setOpaque(false);
				_edit.setEnabled(false);
				_edit.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						final de.galbevo.firstspirit.access.packagepool.Package toEdit = _selectedPackage;
						// Editing is delegated by posting an event to the globally looked-up
						// ActionProcessor; hiding the dialog then ends the modal wait in the
						// constructor.
						LookUp.getNotNull(ActionProcessor.class).process(PackagePoolEvents.editPackage(toEdit));
						setVisible(false);
					}
				});
				btnLine.add(_edit);

				_delete.setOpaque(false);
				_delete.setEnabled(false);
				_delete.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						final de.galbevo.firstspirit.access.packagepool.Package toDelete = _selectedPackage;
						final String name = toDelete.getName();

						// The question text gets the package name inserted, read before the dialog
						// opens.
						final int result = CMSDialog.showYesNoDialog(PackageDialog.this, _host.getResourceBundle().getString(
							"firstspirit.gui.client.packagepool.EditPublishGroupsDialog.DeleteMsg"), _host.getResourceBundle().getString(
							"firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.DeleteQuestion", new String[]{name}));
						// -2: the user confirmed the deletion
						if (result == CMSDialog.YES) {
							// The first attempt never deletes subscriptions; deletePackage asks
							// separately if they block the deletion.
							deletePackage(toDelete, false);
						}
					}
				});
				btnLine.add(_delete);
				break;

			case PUBLISH:

				// A new properties button replaces the one created above, so only this instance
				// receives the listener and is shown.
				_properties = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.Properties"));
				_properties.setOpaque(false);
				_properties.setEnabled(false);
				_properties.addActionListener(new AbstractAction() {
					public void actionPerformed(final ActionEvent e) {
						final de.galbevo.firstspirit.access.packagepool.Package pack = _selectedPackage;
						// Passing CREATE makes editPackageProperties skip the list refresh
						// afterwards.
						editPackageProperties(pack, CREATE);
					}
				});
				btnLine.add(_properties);

				_publish.setOpaque(false);
				_publish.setEnabled(false);
				_publish.addActionListener(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						final de.galbevo.firstspirit.access.packagepool.Package pack = _selectedPackage;
						new PublishPackageDialog(PackageDialog.this, _host, _packageService, pack);
					}
				});
				btnLine.add(_publish);
				break;
		}
		getContentPane(). add(btnLine, BorderLayout.SOUTH);
		// The fixed size of 505 by 400 overrides the size computed by pack, and the window is
		// centred on the host's master frame.
		pack();
		setSize(505, 400);
		GuiUtil.centerWindow(this, _host.getMasterFrame());

		boolean show = true;

		// In CREATE mode the creation flow runs first; if it returns null, for example when the
		// user cancels, the dialog never becomes visible.
		if (_packageMode == CREATE) {
			show = _createPackage() != null;
		}

		if (show) {
			setVisible(true);
		}
	}

	/**
	 * Deletes one package, optionally removing its subscriptions first. When
	 * deleteExistingSubscriptions is false and subscriptions block the deletion, the user is asked
	 * and, on OK, the method calls itself once with true; a second failure of that kind is only
	 * logged, so there is at most one retry. The finally block unlocks whenever the package still
	 * reports a lock, including one held before the call, and ignores unlock errors.
	 */
	private void deletePackage(final de.galbevo.firstspirit.access.packagepool.Package toDelete, boolean deleteExistingSubscriptions) {
		try {
			try {
				if (!toDelete.isLocked()) {
					toDelete.lock();
				}
				if (deleteExistingSubscriptions) {
					// try to delete all subscriptions
					for (Subscription subscription : _packageService.getSubscriptions(toDelete)) {
						// The name is taken before delete so it can still be logged afterwards.
						final String subName = subscription.toString();
						if (subscription.delete()) {
							Logging.logInfo("subscription '" + subName + "' successfully deleted", LOGGER);
						} else {
							Logging.logError("could not deleted subscription '" + subName + '\'', LOGGER);
						}
					}
				}
				// The waiting status is reset in the inner finally, so it is cleared even when
				// delete throws.
				_host.setStatus(GuiHost.STATUS_WAITING);
				try {
					toDelete.delete();
					LookUp.getNotNull(ActionProcessor.class).process(PackagePoolEvents.packageDeleted(toDelete.getId()));
				} finally {
					_host.setStatus(GuiHost.STATUS_DEFAULT);
				}
				// Reached only when delete and the event succeed, so the list is refreshed only
				// after a real deletion.
				updatePackageList();
			} catch (UnableToDeletePackageException ex) {
				// Cause types other than the three handled below leave the switch without any
				// message or log entry.
				final int causeType = ex.getCauseType();
				switch (causeType) {
					case UnableToDeletePackageException.SUBSCRIPTIONS_EXISTING: {
						// existing subscriptions
						if (!deleteExistingSubscriptions) {
							final String title = _host.getResourceBundle().getString(
								"firstspirit.gui.client.packagepool.PackageDialog.DeleteSubscriptionsTitle");
							final String msg = _host.getResourceBundle().getString(
								"firstspirit.gui.client.packagepool.PackageDialog.SubscriptionsExistingMsg", new String[] {
									ex.getSubscriptions().toString()
								});
							final int res = CMSDialog.showOkCancelDialog(this, title, msg);
							// -4: the user confirmed with ok
							if (res == CMSDialog.OK) {
								deletePackage(toDelete, true);
							}
						} else {
							Logging.logError("could not delete package '" + toDelete.getName() + "' - there are still existing subscriptions (" +
									ex.getSubscriptions() + ')', ex, LOGGER);
						}
						break;
					}
					case UnableToDeletePackageException.OUTGOING_DEPENDENCY_EXISTING: {
						// The error text names the dependent package by name and id.
						final String msg = _host.getResourceBundle().getString(
							"firstspirit.gui.client.packagepool.PackageDialog.DependencyToTemplatePackageExistingMsg", new String[] {
								ex.getDependentPackage().getName(), String.valueOf(ex.getDependentPackage().getId())
							});
						CMSDialog.showErrorDialog(this, msg);
						break;
					}
					case UnableToDeletePackageException.INCOMING_DEPENDENCY_EXISTING: {
						final String msg = _host.getResourceBundle().getString(
							"firstspirit.gui.client.packagepool.PackageDialog.DependencyFromContentPackageExistingMsg", new String[] {
								ex.getDependentPackage().getName(), String.valueOf(ex.getDependentPackage().getId())
							});
						CMSDialog.showErrorDialog(this, msg);
						break;
					}
				}
			} catch (Exception ex) {
				// Any other failure is logged and shown with the exception's message.
				Logging.logError("error deleting package '" + toDelete.getName() + '\'', ex, LOGGER);
				CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString(
					"firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PackageDeleteError", new String[] {
						toDelete.getName(), ex.getMessage()
					}), ex);
			}
		} finally {
			if (toDelete.isLocked()) {
				try {
					toDelete.unlock();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	private de.galbevo.firstspirit.access.packagepool.Package _createPackage() {
		// On success the list is refreshed before the new package is selected, so the panel
		// already contains it.
		de.galbevo.firstspirit.access.packagepool.Package pck = createPackage(this, _broker);
		if (pck != null) {
			updatePackageList();
			selectPackage(pck);
		}
		return pck;
	}

	/**
	 * Shows a dialog for creating a new package.
	 *
	 * @param parent the parent window
	 * @param broker the specialist broker
	 * @return the newly created package or null if nothing was created
	 */
	public static de.galbevo.firstspirit.access.packagepool.Package createPackage(Window parent, SpecialistsBroker broker) {
		// The choice dialog's result decides the package type; any other result creates nothing
		// and returns null. A created package starts with an empty name and is then opened in the
		// properties dialog in EDIT mode, and it is returned only if that dialog's result is true.
		LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		CMSDialog dialog = new CMSDialog(parent, UIManager.getIcon("OptionPane.questionIcon"), localizationAgent.getMessage(
				"firstspirit.gui.client.packagepool.PackageDialog.TypeChoice"), localizationAgent.getMessage(
				"firstspirit.gui.client.packagepool.PackageDialog.TypeChoiceQuestion"), localizationAgent.getMessage(
				"firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.ContentType"), localizationAgent.getMessage(
				"firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.TemplateType"));
	
		Object o = null;
		
		LegacyAgent legacyAgent = broker.requireSpecialist(LegacyAgent.TYPE);
		PackageManager packageService = broker.requireSpecialist(ServicesBroker.TYPE).getService(PackageManager.class);
		Project project = legacyAgent.getUserService().getProject();
	
		int res = dialog.getResult();
		// 0: content package, 1: template package
		if (res == 0) {
			o = packageService.createContentPackage("", project);
		} else if (res == 1) {
			o = packageService.createTemplatePackage("", project);
		}
	
		if (o == null) {
			return null;
		} else {
			// The GuiHost comes from a global lookup, not from the broker; passing null as allowed
			// name means every existing name is reserved.
			EditPackagePropertiesDialog dlg = new EditPackagePropertiesDialog(parent, LookUp.getNotNull(GuiHost.class), packageService,
				getExistingPackageNames(packageService, null), EDIT);
			dlg.setValue((de.galbevo.firstspirit.access.packagepool.Package) o);
			boolean dlgRes = dlg.getResult();
			if (dlgRes) {
				return (de.galbevo.firstspirit.access.packagepool.Package) o;
			} else {
				return null;
			}
		}
	}

	/**
	 * Collects the names of all packages except allowed, so a package being edited may keep its
	 * own name; a null allowed value excludes nothing, since equals never matches null.
	 */
	private static Set<String> getExistingPackageNames(PackageManager service, String allowed) {
		Set<String> names = new HashSet<String>();
		for (de.galbevo.firstspirit.access.packagepool.Package pack : service.getPackages()) {
			String name = pack.getName();
			if (!name.equals(allowed)) {
				names.add(pack.getName());
			}
		}
		return names;
	}

	/**
	 * The dialog's result is ignored; the list is refreshed in every mode except CREATE.
	 */
	private void editPackageProperties(de.galbevo.firstspirit.access.packagepool.Package toEditPack, int mode) {
		EditPackagePropertiesDialog dlg = new EditPackagePropertiesDialog(this, _host, _packageService, getExistingPackageNames(
			_packageService, toEditPack.getName()), mode);
		dlg.setValue(toEditPack);
		dlg.getResult();
		if (mode != CREATE) {
			updatePackageList();
		}
	}

	private void selectPackage(de.galbevo.firstspirit.access.packagepool.Package toSelect) {
		_choosePackagePanel.selectPackage(toSelect);
	}

	private void updatePackageList() {
		_choosePackagePanel.updatePackages();
	}
}
