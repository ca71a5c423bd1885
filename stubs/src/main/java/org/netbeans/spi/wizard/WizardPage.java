// Stands in for the NetBeans wizard API (no registry serves it): one step of a wizard as a panel.
// Its data goes into the wizard's settings map; data put before the page is first shown is kept
// and handed on when it is. With automatic listening, each named text component, toggle button and
// combo box in the page puts its value (text, Boolean selected, selected item) under its name.
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class WizardPage extends JPanel {

    private static final String LISTENED = WizardPage.class.getName() + ".listened";

    private final String _id;
    private final String _description;
    private final boolean _autoListen;
    private final Map<Object, Object> _own = new LinkedHashMap<>();
    private StepsWizard _wizard;
    private Map _settings;

    public WizardPage(String stepId, String stepDescription) {
        this(stepId, stepDescription, true);
    }

    public WizardPage(String stepId, String stepDescription, boolean autoListen) {
        _id = stepId;
        _description = stepDescription;
        _autoListen = autoListen;
    }

    /** A wizard that shows these pages one after the other. */
    public static Wizard createWizard(String title, WizardPage[] contents) {
        return new StepsWizard(title, contents);
    }

    String getId() {
        return _id;
    }

    String getDescription() {
        return _description;
    }

    /** Called each time the page is about to be shown. */
    protected void renderingPage() {
    }

    protected void putWizardData(Object key, Object value) {
        _own.put(key, value);
        if (_settings != null) {
            _settings.put(key, value);
        }
        if (_wizard != null) {
            _wizard.dataChanged();
        }
    }

    protected Object getWizardData(Object key) {
        return _settings != null ? _settings.get(key) : _own.get(key);
    }

    protected boolean wizardDataContainsKey(Object key) {
        return _settings != null ? _settings.containsKey(key) : _own.containsKey(key);
    }

    void attach(StepsWizard wizard, Map settings) {
        _wizard = wizard;
        if (_settings != settings) {
            _settings = settings;
            _settings.putAll(_own);
        }
        if (_autoListen) {
            listen(this);
        }
    }

    private void listen(Container container) {
        for (Component child : container.getComponents()) {
            if (child.getName() != null && child instanceof JComponent) {
                listenTo((JComponent) child);
            }
            if (child instanceof Container) {
                listen((Container) child);
            }
        }
    }

    private void listenTo(final JComponent component) {
        final String name = component.getName();
        if (component instanceof JTextComponent) {
            final JTextComponent text = (JTextComponent) component;
            putWizardData(name, text.getText());
            if (component.getClientProperty(LISTENED) == null) {
                text.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) {
                        putWizardData(name, text.getText());
                    }

                    public void removeUpdate(DocumentEvent e) {
                        putWizardData(name, text.getText());
                    }

                    public void changedUpdate(DocumentEvent e) {
                        putWizardData(name, text.getText());
                    }
                });
            }
        } else if (component instanceof JToggleButton) {
            final JToggleButton button = (JToggleButton) component;
            putWizardData(name, Boolean.valueOf(button.isSelected()));
            if (component.getClientProperty(LISTENED) == null) {
                button.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        putWizardData(name, Boolean.valueOf(button.isSelected()));
                    }
                });
            }
        } else if (component instanceof JComboBox) {
            final JComboBox combo = (JComboBox) component;
            putWizardData(name, combo.getSelectedItem());
            if (component.getClientProperty(LISTENED) == null) {
                combo.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        putWizardData(name, combo.getSelectedItem());
                    }
                });
            }
        } else {
            // Other kinds, such as lists, are not listened to here, unlike the wizard library's
            // automatic listening.
            return;
        }
        component.putClientProperty(LISTENED, Boolean.TRUE);
    }
}
