/*
 * Fills the navigation bar of a media folder view with controls bound to the media folder
 * settings: a sort-criterion button, a sort-direction toggle, a spacer and a view-settings button.
 * Each control's model reads the current settings when its item is attached and writes the user's
 * choices back through the settings agent. The popups are rebuilt from the current settings on
 * every activation. setUp also registers a settings listener that refreshes the sort label and the
 * direction icon, using the two item fields stored when the first two items are attached.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaFolderSettingsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupCheckboxMenuItem;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.firstspirit.ui.common.popup.PopupRadiobuttonMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;

import javax.swing.Icon;

class MediaFolderViewNavigationbarSettingUp implements NavigationbarSettingUp {
  private final SpecialistsBroker _broker;

  /**
   * Stored by the sort model's setTool so the settings listener can relabel it; null until that
   * call.
   */
  private Navigationbar.Item _sortItem;
  /**
   * Stored by the direction model's setTool so the settings listener can swap its icon; null until
   * that call.
   */
  private Navigationbar.Item _directionItem;
  /**
   * Set once per setUp call; calling setUp again registers a second listener and overwrites this
   * reference.
   */
  private MediaFolderSettingsAgent.Listener _settingsListener;

  MediaFolderViewNavigationbarSettingUp(final SpecialistsBroker broker) {
    this._broker = broker;
  }

  @Override
  public void setUp(final Navigationbar navigationbar) {
    // Both agents are fetched once and captured by every model and by the listener created below.
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    final MediaFolderSettingsAgent settingsAgent = _broker.requireSpecialist(MediaFolderSettingsAgent.TYPE);

    // sort item
    navigationbar.addItem(new Navigationbar.Item.Model() {
      @Override
      public void setTool(final Navigationbar.Item item) {
        _sortItem = item;
        // The label is the localized sort-by prefix, a space and the current criterion's localized
        // name; the listener rebuilds exactly the same string.
        _sortItem.setText(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortBy") + ' ' + getDisplayName(settingsAgent.getSortBy()));
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Popup popup = executionContext.createPopup();

        // One radio item per SortBy constant, so every constant needs a case in getDisplayName or
        // opening this popup throws IllegalArgumentException.
        for (final MediaFolderSettingsAgent.SortBy sortBy : MediaFolderSettingsAgent.SortBy.values()) {
          final String displayName = getDisplayName(sortBy);

          // The selected state is a snapshot taken while the popup is built; because the popup is
          // rebuilt on each activation it matches the settings at open time.
          popup.addRadiobuttonItem(new RadiobuttonModel(displayName, sortBy == settingsAgent.getSortBy()) {
            @Override
            public void onSelection(final PopupRadiobuttonMenuItem item) {
              // Only the setting changes here; the button label is updated by the settings
              // listener.
              settingsAgent.setSortBy(sortBy);
            }
          });
        }

        popup.show();
      }
    });

    // direction item
    navigationbar.addItem(new Navigationbar.Item.Model() {
      @Override
      public void setTool(final Navigationbar.Item item) {
        _directionItem = item;
        _directionItem.setTooltipText(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortBy"));
        _directionItem.setIcon(getIcon(settingsAgent.getSortOrder()));
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final MediaFolderSettingsAgent.SortOrder sortOrder = settingsAgent.getSortOrder();
        // ASCENDING becomes DESCENDING and any other order becomes ASCENDING. The icon is not
        // changed here; only the settings listener resets it.
        if (sortOrder == MediaFolderSettingsAgent.SortOrder.ASCENDING) {
          settingsAgent.setSortOrder(MediaFolderSettingsAgent.SortOrder.DESCENDING);
        } else {
          settingsAgent.setSortOrder(MediaFolderSettingsAgent.SortOrder.ASCENDING);
        }
      }
    });

    navigationbar.addSpacer();
    navigationbar.addItem(new Navigationbar.Item.Model() {
      @Override
      public void setTool(final Navigationbar.Item item) {
        item.setIcon(IconLibrary.getIcon("views/viewSettings"));
        item.setTooltipText(localizationAgent.getMessage("fs-resource.gui.ui.views.NavigationbarSettingUp_ViewSettingsTooltip"));
      }

      @Override
      public void onActivation(final ExecutionContext executionContext) {
        final Popup popup = executionContext.createPopup();
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

        // Disabled label items serve as section headings: view mode, visible file types and
        // display language.
        popup.addItem(new LabelModel(localizationAgent.getMessage("fs-resource.gui.ui.views.MediaFolderViewNavigationbarSettingUp_ViewMode")));

        // As with SortBy, every ViewMode constant needs a case in getDisplayName, or building this
        // popup throws.
        for (final MediaFolderSettingsAgent.ViewMode viewMode : MediaFolderSettingsAgent.ViewMode.values()) {
          popup.addRadiobuttonItem(new PopupRadiobuttonMenuItem.Model() {
            @Override
            public void setTool(final PopupRadiobuttonMenuItem item) {
              item.setText(getDisplayName(viewMode));
              // Selection is decided in setTool, when the item is attached, not when the model is
              // created.
              item.setSelected(viewMode == settingsAgent.getViewMode());
            }

            @Override
            public void onSelection(final PopupRadiobuttonMenuItem item) {
              settingsAgent.setViewMode(viewMode);
            }
          });
        }

        popup.addItem(new LabelModel(localizationAgent.getMessage("fs-resource.gui.ui.views.MediaFolderViewNavigationbarSettingUp_VisibleFileTypes")));

        // Each checkbox starts from the current setting and writes its new checked state straight
        // back, so the four file-type filters are set independently.
        popup.addCheckboxItem(new CheckboxModel(localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.view.media.browser.showPics"), settingsAgent.showPictures()) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setShowPictures(item.isSelected());
          }
        });

        popup.addCheckboxItem(new CheckboxModel(localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.view.media.browser.showFiles"), settingsAgent.showFiles()) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setShowFiles(item.isSelected());
          }
        });

        popup.addCheckboxItem(new CheckboxModel(localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.view.media.browser.showFolders"), settingsAgent.showFolders()) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setShowFolders(item.isSelected());
          }
        });

        popup.addCheckboxItem(new CheckboxModel(localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.view.media.browser.showFolderContent"), settingsAgent.showFolderContents()) {
          public void onSelection(final PopupCheckboxMenuItem item) {
            settingsAgent.setShowFolderContents(item.isSelected());
          }
        });

        popup.addSeparator();

        popup.addItem(new LabelModel(localizationAgent.getMessage("fs-resource.gui.ui.views.MediaFolderViewNavigationbarSettingUp_DisplayLanguage")));

        final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
        // One radio item per language from the language agent, labelled by the UI agent; the
        // current language is matched with equals, so if the settings hold no matching language,
        // no item is selected.
        for (final Language language : _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages()) {
          popup.addRadiobuttonItem(new RadiobuttonModel(uiAgent.getDisplayName(language), language.equals(settingsAgent.getLanguage())) {
            @Override
            public void onSelection(final PopupRadiobuttonMenuItem item) {
              settingsAgent.setLanguage(language);
            }
          });
        }

        popup.show();
      }
    });

    // Only sorting changes are handled; other events go to the adapter. Both item fields are
    // dereferenced here, so both items must be attached before the first sorting change arrives.
    _settingsListener = new MediaFolderSettingsAgent.Listener.Adapter() {
      @Override
      public void onSortingChanged() {
        _directionItem.setIcon(getIcon(settingsAgent.getSortOrder()));
        _sortItem.setText(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortBy") + ' ' + getDisplayName(settingsAgent.getSortBy()));
      }
    };
    settingsAgent.addListener(_settingsListener);
  }

  /**
   * Maps a criterion to its localized label; a constant without a case throws
   * IllegalArgumentException.
   */
  private String getDisplayName(final MediaFolderSettingsAgent.SortBy sortBy) {
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    switch (sortBy) {
      case NAME:
        return localizationAgent.getMessage("global_Name");
      case MODIFIED:
        return localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SortCriterion_ModificationDate");
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Same mapping for view modes, with the same exception for unhandled constants.
   */
  private String getDisplayName(final MediaFolderSettingsAgent.ViewMode viewMode) {
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    switch (viewMode) {
      case LIST:
        return localizationAgent.getMessage("fs-resource.global_MediaList");
      case THUMBNAILS:
        return localizationAgent.getMessage("fs-resource.global_MediaThumbnails");
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * DESCENDING gets the descending icon; ASCENDING and any other non-null constant fall through to
   * the ascending icon, so an unhandled order does not throw here.
   */
  private Icon getIcon(final MediaFolderSettingsAgent.SortOrder sortOrder) {
    switch (sortOrder) {
      case DESCENDING:
        return IconLibrary.getIcon("views/sortOrder_descending");
      case ASCENDING:
      default:
        return IconLibrary.getIcon("views/sortOrder_ascending");
    }
  }

  /**
   * Popup entry with fixed text, disabled so it cannot be chosen; its onSelection does nothing.
   */
  private static class LabelModel implements PopupMenuItem.Model {
    private final String _label;

    LabelModel(final String label) {
      this._label = label;
    }

    @Override
    public void setTool(final PopupMenuItem item) {
      item.setText(_label);
      item.setEnabled(false);
    }

    @Override
    public void onSelection() {
    }
  }

  /**
   * Text and initial checked state are fixed at construction; subclasses supply onSelection.
   */
  private static abstract class CheckboxModel implements PopupCheckboxMenuItem.Model {
    private final String _text;
    private final boolean _initialValue;

    public CheckboxModel(final String text, final boolean initialValue) {
      this._text = text;
      this._initialValue = initialValue;
    }

    @Override
    public void setTool(final PopupCheckboxMenuItem item) {
      item.setText(_text);
      item.setSelected(_initialValue);
    }
  }

  /**
   * Radio-button counterpart of CheckboxModel, for entries whose selected state is known when the
   * popup is built.
   */
  private static abstract class RadiobuttonModel implements PopupRadiobuttonMenuItem.Model {
    private final String _text;
    private final boolean _initialValue;

    public RadiobuttonModel(final String text, final boolean initialValue) {
      this._text = text;
      this._initialValue = initialValue;
    }

    @Override
    public void setTool(final PopupRadiobuttonMenuItem item) {
      item.setText(_text);
      item.setSelected(_initialValue);
    }
  }
}
