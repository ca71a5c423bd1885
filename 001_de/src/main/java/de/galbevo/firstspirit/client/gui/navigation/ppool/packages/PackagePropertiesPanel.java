/*
 * Swing panel that shows the properties of a single package. The constructor builds a fixed stack
 * of rows: type, dependent package, available and changeable flags, a settings link, three object
 * counts and missing-reference counts. It takes the captions from LocalizationAgent, and the count
 * captions depend on the type of the package the model holds at that point. update() fills the
 * values from a model's package and stores it in _pck, which the settings link needs before it
 * does anything. updateReferences() fills the two missing-reference counts on the event dispatch
 * thread.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.relationgraph.feature.FeatureRelationStyle;
import de.galbevo.firstspirit.common.gui.CustomDashedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import static de.galbevo.firstspirit.client.gui.navigation.ppool.InfoPanels.createLabel;
import static de.galbevo.firstspirit.client.gui.navigation.ppool.InfoPanels.createPanel;

/**
 * This is the panel that displays the properties of a package.
 *
 */
public class PackagePropertiesPanel extends JPanel {


  private final SpecialistsBroker _broker;
  private final JLabel _typeLabel;
  private final JLabel _dependantPckLabel;
  private final JLabel _dependantLabel;
  private final JCheckBox _availableJcb;
  private final JCheckBox _changeableJcb;
  private final JLabel _includedMainObjectsLbl;
  private final JLabel _includedMediaObjectsLbl;
  private final JLabel _includedSecondaryObjectsLbl;
  private final JLabel _ownPckCountLbl;
  private final JLabel _dependantPckCountLbl;
  /**
   * Null until update() is first called; the settings link checks it so clicks before then do
   * nothing.
   */
  private Package _pck;

  public PackagePropertiesPanel(final SpecialistsBroker broker, PackagePoolCreationModel model) {
    // The model's package must be non-null here, because its type is read below to choose the
    // captions of the object-count rows.
    Package pck = model.getPackage();
    _broker = broker;
    this.setBackground(Color.WHITE);
    this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    this.setLayout(new BorderLayout());

    JPanel details = new JPanel();
    details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
    LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    // Package Type Label
    JPanel typePanel = createPanel();
    typePanel.add(createLabel(localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.PackageTypeLabel")));
    typePanel.add(Box.createHorizontalStrut(5));
    typePanel.add(Box.createGlue());
    _typeLabel = createLabel();
    typePanel.add(_typeLabel);
    // add border
    Border dashedBorder = new CustomDashedBorder(new int[]{2, 2}, 0, 0, 1, 0);
    typePanel.setBorder(dashedBorder);
    details.add(typePanel);

    // Dependent Package Label
    JPanel depPanel = createPanel();
    _dependantLabel = createLabel(localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.DependentLabel"));
    depPanel.add(_dependantLabel);
    depPanel.add(Box.createHorizontalStrut(5));
    depPanel.add(Box.createGlue());
    _dependantPckLabel = createLabel();
    depPanel.add(_dependantPckLabel);
    depPanel.setBorder(dashedBorder);
    details.add(depPanel);

    // show the available and changeable states
    JPanel packageStatePanel = createPanel();
    packageStatePanel.add(createLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PackagePropertiesPanel.StatesLabel")));
    packageStatePanel.add(Box.createHorizontalStrut(5));
    packageStatePanel.add(Box.createGlue());

    _availableJcb = new JCheckBox();
    // Disabled so the checkbox only displays the state that update() sets and the user cannot
    // toggle it.
    _availableJcb.setEnabled(false);
    _availableJcb.setBorder(null);
    packageStatePanel.add(_availableJcb);

    packageStatePanel.add(new JLabel("|"));

    _changeableJcb = new JCheckBox();
    _changeableJcb.setEnabled(false);
    _changeableJcb.setBorder(null);
    packageStatePanel.add(_changeableJcb);

    packageStatePanel.setBorder(dashedBorder);
    details.add(packageStatePanel);

    // link to configurator
    JPanel panel = createPanel();
    panel.add(Box.createHorizontalGlue());
    UnderlinedLabel editProperties = new UnderlinedLabel(
        localizationAgent.getMessage("de.galbevo.firstspirit.client_SettingMsg")
    );
    editProperties.addClickListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Only dispatches the edit-properties event after a package has been loaded through
        // update().
        if (_pck != null) {
          LookUp.getNotNull(ActionProcessor.class).process(PackagePoolEvents.editPackageProperties());
        }
      }
    });

    Font font = editProperties.getFont();
    // Shrinks the link font by one point, for example from 12 to 11.
    editProperties.setFont(font.deriveFont((float)(font.getSize() - 1)));

    panel.add(editProperties);
    panel.add(Box.createHorizontalStrut(10));
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 10));
    details.add(panel);

    // IncludedMainObjectsLbl
    JPanel includedObjects = createPanel();
    String firstObjectsMsg;
    // type 1 is a content package
    if (pck.getType() == Package.CONTENT_PACKAGE) {
      firstObjectsMsg = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PackagePropertiesPanel.IncludedContentObjects");
    } else {
      firstObjectsMsg = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PackagePropertiesPanel.IncludedTemplateObjects");
    }
    includedObjects.add(createLabel(firstObjectsMsg));
    includedObjects.add(Box.createHorizontalStrut(5));
    includedObjects.add(Box.createGlue());
    _includedMainObjectsLbl = createLabel();
    includedObjects.add(_includedMainObjectsLbl);
    includedObjects.setBorder(dashedBorder);
    details.add(includedObjects);


    // IncludedMediaObjectsLbl
    JPanel includedMediaObjects = createPanel();
    includedMediaObjects.add(createLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PackagePropertiesPanel.IncludedMediaObjects")));
    includedMediaObjects.add(Box.createHorizontalStrut(5));
    includedMediaObjects.add(Box.createGlue());
    _includedMediaObjectsLbl = createLabel();
    includedMediaObjects.add(_includedMediaObjectsLbl, BorderLayout.EAST);
    includedMediaObjects.setBorder(dashedBorder);
    details.add(includedMediaObjects);

    // IncludedSecondaryObjectsLbl
    JPanel includedSecondaryObjects = createPanel();
    String secondaryObjectsmsg;
    if (pck.getType() == Package.CONTENT_PACKAGE) {
      secondaryObjectsmsg = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PackagePropertiesPanel.IncludedStructureObjects");
    } else {
      secondaryObjectsmsg = localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PackagePropertiesPanel.IncludedContenstoreObjects");
    }
    includedSecondaryObjects.add(createLabel(secondaryObjectsmsg));
    includedSecondaryObjects.add(Box.createHorizontalStrut(5));
    includedSecondaryObjects.add(Box.createGlue());
    _includedSecondaryObjectsLbl = createLabel();
    includedSecondaryObjects.add(_includedSecondaryObjectsLbl, BorderLayout.EAST);
    includedSecondaryObjects.setBorder(dashedBorder);
    details.add(includedSecondaryObjects);

    // Missing-references row with two counts separated by " | ": own-package first,
    // dependent-package second. updateReferences() fills both.
    JPanel referencesCountPanel = createPanel();
    referencesCountPanel.add(createLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.feature.MissingReferencesLabel")));
    referencesCountPanel.add(Box.createHorizontalStrut(5));
    referencesCountPanel.add(Box.createGlue());
    _ownPckCountLbl = createLabel();
    referencesCountPanel.add(_ownPckCountLbl);
    referencesCountPanel.add(new JLabel(" | "));
    _dependantPckCountLbl = createLabel();
    referencesCountPanel.add(_dependantPckCountLbl);
    details.add(referencesCountPanel);

    add(details, BorderLayout.NORTH);

    // An empty vertical box takes the centre so the detail rows stay at the top.
    Box vBox = Box.createVerticalBox();
    add(vBox, BorderLayout.CENTER);

    // Runs after every row is added, so the minimum size equals the full initial layout and the
    // panel cannot shrink below it.
    final Dimension preferredSize = getPreferredSize();
    setMinimumSize(preferredSize);
  }

  /**
   * Refreshes every property label from the model's package and remembers that package for the
   * settings link; the missing-reference counts are set separately through updateReferences().
   */
  public void update(PackagePoolCreationModel packageModel) {
    Package pck = packageModel.getPackage();
    _pck = pck;

    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    boolean isContentPack = pck.getType() == Package.CONTENT_PACKAGE;

    _typeLabel.setText(isContentPack ? localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.ContentType")
        : localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.EditPackageDialog.TemplateType"));

    // The dependent-package row only applies to content packages, so it is greyed out for template
    // packages.
    _dependantPckLabel.setEnabled(isContentPack);
    _dependantLabel.setEnabled(isContentPack);

    if (isContentPack) {
      TemplatePackage templPck = ((ContentPackage)pck).getTemplatePackage();
      // Shows " - " when a content package has no template package; template packages get an empty
      // text.
      _dependantPckLabel.setText(templPck != null ? templPck.getName() : " - ");
    } else {
      _dependantPckLabel.setText("");
    }

    _availableJcb.setSelected(pck.isAvailable());
    // The changeable box is the inverse of read-only.
    _changeableJcb.setSelected(!pck.isReadOnly());

    // Each count is the number of start nodes in one store. Content packages use PAGESTORE,
    // MEDIASTORE and SITESTORE; template packages use TEMPLATESTORE, MEDIASTORE and CONTENTSTORE,
    // in the same three rows.
    if (isContentPack) {
      _includedMainObjectsLbl.setText(String.valueOf(pck.getStartNodes(Store.Type.PAGESTORE).size()));
      _includedMediaObjectsLbl.setText(String.valueOf(pck.getStartNodes(Store.Type.MEDIASTORE).size()));
      _includedSecondaryObjectsLbl.setText(String.valueOf(pck.getStartNodes(Store.Type.SITESTORE).size()));
    } else {
      _includedMainObjectsLbl.setText(String.valueOf(pck.getStartNodes(Store.Type.TEMPLATESTORE).size()));
      _includedMediaObjectsLbl.setText(String.valueOf(pck.getStartNodes(Store.Type.MEDIASTORE).size()));
      _includedSecondaryObjectsLbl.setText(String.valueOf(pck.getStartNodes(Store.Type.CONTENTSTORE).size()));
    }
  }

  /**
   * Can be called from any thread, because the label changes are posted to the event dispatch
   * thread. The Pair's key collection feeds the own-package count and its value collection feeds
   * the dependent-package count.
   */
  public void updateReferences(final Pair<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>> missingReferences) {

    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        int esCount = missingReferences.getKey().size();
        // A count above zero is coloured; a null foreground restores the default colour. For
        // example, key size 3 and value size 0 give "3" in the essential colour and "0" in the
        // default colour.
        _ownPckCountLbl.setForeground(esCount > 0 ? FeatureRelationStyle.COLOR_ESSENTIAL : null);
        _ownPckCountLbl.setText(String.valueOf(esCount));

        int optCount = missingReferences.getValue().size();
        _dependantPckCountLbl.setText(String.valueOf(optCount));
        _dependantPckCountLbl.setForeground(optCount > 0 ? FeatureRelationStyle.COLOR_OPTIONAL : null);
      }
    });
  }

}
