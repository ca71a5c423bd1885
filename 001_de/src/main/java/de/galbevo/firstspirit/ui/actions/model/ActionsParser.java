/*
 * Turns an XML definition of actions and action groups into an ActionsModelImpl of descriptors.
 * The document element may hold only group and action elements. Each one is parsed into a
 * descriptor and registered. The bodies of top-level groups are read only in a second pass, so a
 * reference inside any group can name a top-level item declared later in the file. Nested groups
 * and actions are parsed and registered in document order while their parent's body is walked.
 * Structural problems, unknown classes, malformed shortcuts and duplicate ids are all reported as
 * XmlParsingError.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.MouseShortcut;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.ui.actions.ActionFactory;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.ActionGroupFactory;
import de.galbevo.firstspirit.ui.actions.ComponentActionFactory;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.Scope;

import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides the <code>parse(String)</code> method for parsing XML definition
 * files with actions.
 */
public class ActionsParser {

    /**
     * Element names of the definition format. The switches in parse, initializeGroup and
     * parseAction reject any element name that is not allowed at their position.
     */
    private static final String ACTION = "action";
    private static final String GROUP = "group";
    private static final String SEPARATOR = "separator";
    private static final String SCOPE = "scope";
    private static final String KEYBOARD_SHORTCUT = "keyboard-shortcut";
    private static final String MOUSE_SHORTCUT = "mouse-shortcut";
    private static final String REFERENCE = "reference";
    private static final String REQUIREMENTS = "requirements";
    private static final String REQUIREMENT = "requirement";

    /**
     * Attribute names. Flag attributes such as inline, lazy and mac-os count as true only for the
     * exact value "yes", so "true" or "YES" read as false.
     */
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_FACTORY = "factory";
    private static final String ATTRIBUTE_INLINE = "inline";
    private static final String ATTRIBUTE_LAZY = "lazy";
    private static final String ATTRIBUTE_SMALL_ICON = "small-icon";
    private static final String ATTRIBUTE_TEXT = "text";
    private static final String ATTRIBUTE_DESCRIPTION = "description";
    private static final String ATTRIBUTE_REF_ID = "ref-id";
    private static final String ATTRIBUTE_KEYSTROKE = "keystroke";
    private static final String ATTRIBUTE_MAC_OS = "mac-os";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_VALUE = "value";

    /**
     * Values accepted in a requirement's type attribute. Any other value fails parsing, and so
     * does a missing type, which DOM returns as an empty string.
     */
    private static final String REQUIREMENT_LICENSE_FEATURE = "license-feature";
    private static final String REQUIREMENT_SERVICE_AVAILABLE = "service-available";
    private static final String REQUIREMENT_NOT_INSTANCEOF = "not-instanceof";

    /**
     * Parses the specified file (loaded using <code>ActionsParser.class</code>)
     * and returns its {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel model} instance.
     *
     * @param pathToXmlFile the path to the XML definition file which shall be
     *                      parsed (using <code>ActionsParser.class.getResourceAsStream()</code>)
     * @return the parsed actions model
     * @throws de.galbevo.common.xml.XmlParsingError
     *          if the loaded file contains an invalid definition
     * @throws java.io.IOException if the file could not be loaded
     */
    public static ActionsModel parse(String pathToXmlFile) throws IOException {
        // Declared outside the try so the finally block can close whatever stream was opened, even
        // when parsing throws.
        InputStream in = null;
        try {
            in = ActionsParser.class.getResourceAsStream(pathToXmlFile);
            Document document = XmlUtilities.nparse(in);
            return parse(document);
        } finally {
            // Runs only after the whole model has been built, because parse(Document) works on the
            // DOM that is already loaded.
            IoUtil.safeClose(in);
        }
    }

    /**
     * Parses the specified XML document and returns its {@link ActionsModel model} instance.
     *
     * @param document the XML document which shall be parsed
     * @return the parsed actions model
     * @throws de.galbevo.common.xml.XmlParsingError
     *          if the document contains an invalid definition
     */
    public static ActionsModel parse(Document document) {
        // The try covers both passes, so a DuplicateIdException from any registration, top-level
        // or nested, becomes one XmlParsingError that names the id.
        try {
            ActionsModelImpl model = new ActionsModelImpl();
            // Remembers which element each top-level descriptor came from; the second pass needs
            // that element to read a group's body.
            Map<Descriptor<?>, Element> elements = new HashMap<Descriptor<?>, Element>();
            Element documentElement = document.getDocumentElement();
            NodeList childNodes = documentElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                // Text nodes, such as whitespace between tags, and comments are skipped.
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                Descriptor<?> descriptor;
                switch (element.getTagName()) {
                    case GROUP:
                        // Passing false defers the group's children. For example, a top-level
                        // group A that holds a reference with ref-id "b" still resolves when
                        // action b is defined after A, because b is registered in this loop before
                        // A's body is read in the second pass.
                        descriptor = parseGroup(model, element, false);
                        break;
                    case ACTION:
                        descriptor = parseAction(element);
                        break;
                    default:
                        throw new XmlParsingError("Element '" + element.getTagName() + "' is not allowed here");
                }
                // Registration follows document order and can raise the DuplicateIdException
                // handled at the end of this method.
                model.addDescriptor(descriptor);
                elements.put(descriptor, element);
            }

            // initialize groups
            for (Descriptor<? extends Item> descriptor : model.getDescriptors()) {
                // Factory groups and actions have no body to read here; only default groups
                // collect child descriptors.
                if (descriptor instanceof DefaultActionGroupDescriptor) {
                    Element element = elements.get(descriptor);
                    // Nested groups are not in the map and give null here. They were already
                    // filled when their parent's body was walked, so skipping them keeps their
                    // children from being read twice.
                    if (element != null) initializeGroup(model, (DefaultActionGroupDescriptor) descriptor, element);
                }
            }
            return model;
        } catch (DuplicateIdException e) {
            throw new XmlParsingError("Duplicate id (" + e.getId() + ") detected");
        }
    }

    /**
     * initialize is false for top-level groups, whose body parse reads later, and true for nested
     * groups, whose body is read at once. A factory attribute short-circuits: the result keeps
     * only id and inline, so the icon, text, description, lazy flag, requirements and child
     * elements of such a group are never used.
     */
    private static Descriptor<ActionGroup> parseGroup(ActionsModelImpl model, Element element, boolean initialize) throws DuplicateIdException {
        // id
        String id = element.getAttribute(ATTRIBUTE_ID);

        // inline
        boolean inline = element.hasAttribute(ATTRIBUTE_INLINE) && "yes".equals(element.getAttribute(ATTRIBUTE_INLINE));

        // lazy
        boolean lazy = element.hasAttribute(ATTRIBUTE_LAZY) && "yes".equals(element.getAttribute(ATTRIBUTE_LAZY));

        // small icon
        String smallIcon = element.hasAttribute(ATTRIBUTE_SMALL_ICON) ? element.getAttribute(ATTRIBUTE_SMALL_ICON) : null;

        // text
        String text = element.hasAttribute(ATTRIBUTE_TEXT) ? element.getAttribute(ATTRIBUTE_TEXT) : null;

        // description
        String description = element.hasAttribute(ATTRIBUTE_DESCRIPTION) ? element.getAttribute(ATTRIBUTE_DESCRIPTION) : null;

        // factory
        if (element.hasAttribute(ATTRIBUTE_FACTORY)) {
            String className = element.getAttribute(ATTRIBUTE_FACTORY);
            try {
                // Class.forName(String) loads and initializes the class with ActionsParser's own
                // class loader.
                Class<?> factory = Class.forName(className);
                // This check is what makes the unchecked cast below hold.
                if (!ActionGroupFactory.class.isAssignableFrom(factory)) {
                    throw new XmlParsingError("Class " + factory + " is not an " + ActionGroupFactory.class + " [Group: " + id + "]");
                } else {
                    return new FactoryActionGroupDescriptor(id, (Class<ActionGroupFactory>) factory, inline);
                }
            } catch (ClassNotFoundException e) {
                throw new XmlParsingError("Class " + className + " not found [Group: " + id + "]");
            }
        }

        // null when the group has no direct requirements child; DefaultActionGroup then keeps the
        // group visible.
        Requirements requirements = determineRequirements(element);

        DefaultActionGroupDescriptor descriptor = new DefaultActionGroupDescriptor(id, smallIcon, text, description, requirements, inline, lazy);
        // A nested group is filled here with its own children, which also registers those children
        // in the model.
        if (initialize) initializeGroup(model, descriptor, element);
        return descriptor;
    }

    /**
     * getElementsByTagName returns all descendants, including the requirements of nested groups.
     * The parent check keeps only those written directly inside this group. The first direct one
     * is used, and null means the group has none.
     */
    private static Requirements determineRequirements(Element element) {
        NodeList requirementsElements = element.getElementsByTagName(REQUIREMENTS);
        for (int i = 0; i < requirementsElements.getLength(); ++i) {
            Element requirementsElement = (Element) requirementsElements.item(i);

            // is the requirements element a direct child of the given element?
            if (element.equals(requirementsElement.getParentNode())) {
                // The group id is passed only so that error messages can name the group.
                return parseRequirements(element.getAttribute(ATTRIBUTE_ID), requirementsElement);
            }
        }
        return null;
    }

    private static Requirements parseRequirements(String groupId, Element element) {
        final Requirements requirements = Requirements.create();

        // Every requirement element below the requirements element is added, in document order, to
        // the one Requirements instance. For example, a license-feature entry and a
        // service-available entry are both collected.
        NodeList requirementElements = element.getElementsByTagName(REQUIREMENT);
        for (int i = 0; i < requirementElements.getLength(); ++i) {
            Element requirementElement = (Element) requirementElements.item(i);
            String type = requirementElement.getAttribute(ATTRIBUTE_TYPE);
            String value = requirementElement.getAttribute(ATTRIBUTE_VALUE);
            switch (type) {
                case REQUIREMENT_LICENSE_FEATURE:
                    requirements.licenseFeature(value);
                    break;
                case REQUIREMENT_SERVICE_AVAILABLE:
                    // Service and model classes must be loadable when the definition is parsed,
                    // not only when it is used.
                    Class<?> serviceClass = loadClass(groupId, value);
                    requirements.service(serviceClass);
                    break;
                case REQUIREMENT_NOT_INSTANCEOF:
                    Class<?> modelClass = loadClass(groupId, value);
                    requirements.notInstanceof(modelClass);
                    break;
                default:
                    throw new XmlParsingError("Requirement of type " + type + " not supported [Group: " + groupId + "]");
            }
        }

        return requirements;
    }

    private static Class<?> loadClass(String groupId, String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new XmlParsingError("Class " + className + " not found [Requirement of group: " + groupId + "]");
        }
    }

    /**
     * Turns child elements into descriptors in document order, so the group's list, separator
     * placeholders included, matches the XML order. Newly declared groups and actions are also
     * registered in the model, which puts their ids into the duplicate check and makes them
     * available to later references.
     */
    private static void initializeGroup(ActionsModelImpl model, DefaultActionGroupDescriptor descriptor, Element element) throws DuplicateIdException {
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                switch (child.getTagName()) {
                    case SEPARATOR:
                        descriptor.addSeparator();
                        break;
                    case GROUP:
                        Descriptor<ActionGroup> groupDescriptor = parseGroup(model, child, true);
                        descriptor.add(groupDescriptor);
                        // For a nested group, registration comes after parseGroup has already
                        // registered that group's own children.
                        model.addDescriptor(groupDescriptor);
                        break;
                    case ACTION:
                        ActionDescriptor actionDescriptor = parseAction(child);
                        descriptor.add(actionDescriptor);
                        model.addDescriptor(actionDescriptor);
                        break;
                    case REFERENCE:
                        // A referenced descriptor is only added to this group. It already exists
                        // in the model, so it is not registered again, and the same descriptor can
                        // appear in several groups.
                        Descriptor<? extends Item> referencedDescriptor = parseReference(model, child);
                        descriptor.add(referencedDescriptor);
                        break;
                    case REQUIREMENTS:
                        // already parsed
                        break;
                    default:
                        throw new XmlParsingError("Element '" + child.getTagName() + "' is not allowed here [Group: " + descriptor.getId() + "]");
                }
            }
        }
    }

    /**
     * A missing factory attribute comes back from getAttribute as an empty string and selects
     * ComponentActionFactory. The action is not registered here; the callers register it. Child
     * elements may only be scope and shortcut elements, and they are applied in document order.
     */
    private static ActionDescriptor parseAction(Element element) {
        String id = element.getAttribute(ATTRIBUTE_ID);
        String className = element.getAttribute(ATTRIBUTE_FACTORY);
        try {
            final Class<?> factoryClazz;
            if (className != null && !className.isEmpty()) {
                factoryClazz = Class.forName(className);
            } else {
                factoryClazz = ComponentActionFactory.class;
            }
            if (!ActionFactory.class.isAssignableFrom(factoryClazz)) {
                throw new XmlParsingError("Class " + className + " is not an " + ActionFactory.class + " [Action: " + id + "]");
            } else {
                // The isAssignableFrom check above makes this unchecked cast hold.
                ActionDescriptor descriptor = new ActionDescriptor(id, (Class<ActionFactory>) factoryClazz);
                NodeList childNodes = element.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element child = (Element) node;
                        switch (child.getTagName()) {
                            case SCOPE:
                                parseScope(descriptor, child);
                                break;
                            case KEYBOARD_SHORTCUT:
                                parseKeyboardShortcut(descriptor, child);
                                break;
                            case MOUSE_SHORTCUT:
                                parseMouseShortcut(descriptor, child);
                                break;
                            default:
                                throw new XmlParsingError("Element '" + child.getTagName() + "' is not allowed here [Action: " + id + "]");
                        }
                    }
                }
                return descriptor;
            }
        } catch (ClassNotFoundException e) {
            throw new XmlParsingError("Class " + className + " not found [Action: " + id + "]");
        }
    }

    /**
     * Each attribute whose value is exactly "yes" names a Scope constant by its name upper-cased.
     * For example, an attribute foo="yes" asks for Scope.FOO. Attributes with any other value are
     * ignored, and their names are not checked. The fixed English locale keeps the upper-casing
     * independent of the default locale; in Turkish, for example, "i" would not become "I".
     */
    private static void parseScope(ActionDescriptor descriptor, Element element) {

        NamedNodeMap attributes = element.getAttributes();
        for (int j = 0; j < attributes.getLength(); j++) {
            Node attributeNode = attributes.item(j);
            if ("yes".equals(attributeNode.getNodeValue())) {
                try {
                    Scope scope = Scope.valueOf(attributeNode.getNodeName().toUpperCase(Locale.ENGLISH));
                    descriptor.addScope(scope);
                } catch (IllegalArgumentException e) {
                    throw new XmlParsingError("Unsupported scope '" + attributeNode.getNodeName() + "'");
                }
            }
        }
    }

    /**
     * KeyStroke.getKeyStroke(String) returns null for text it cannot parse. The check runs before
     * the OS filtering, so a malformed definition fails on every OS.
     */
    private static void parseKeyboardShortcut(ActionDescriptor descriptor, Element element) {
        String definition = element.getAttribute(ATTRIBUTE_KEYSTROKE);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(definition);
        if (keyStroke == null) {
            throw new XmlParsingError("Invalid keystroke definition '" + definition + "' [Type: " + KEYBOARD_SHORTCUT + ", Action: " + descriptor.getId() + "]");
        }

        // mac-os="yes" keeps the shortcut only on a Mac, and any other value that is present keeps
        // it only elsewhere. For example, a shortcut marked mac-os="no" is dropped on a Mac.
        if (element.hasAttribute(ATTRIBUTE_MAC_OS) && "yes".equals(element.getAttribute(ATTRIBUTE_MAC_OS)) != OsUtil.isAnyMac()) {
            // ignore shortcuts which don't match the current OS
            return;
        }
        final KeyboardShortcut shortcut = new KeyboardShortcut(keyStroke);
        // Without mac-os the shortcut applies to all systems, and on a Mac its control and meta
        // are swapped, so "ctrl C" becomes meta C. Marked shortcuts are used exactly as written.
        if (!element.hasAttribute(ATTRIBUTE_MAC_OS) && OsUtil.isAnyMac()) {
            descriptor.addShortcut(convertShortcut(shortcut));
        } else {
            descriptor.addShortcut(shortcut);
        }
    }

    /**
     * Follows the same validation and mac-os rules as parseKeyboardShortcut. The keystroke
     * attribute is parsed by MouseShortcut, whose null result marks an invalid definition.
     */
    private static void parseMouseShortcut(ActionDescriptor descriptor, Element element) {
        String definition = element.getAttribute(ATTRIBUTE_KEYSTROKE);
        MouseShortcut shortcut = MouseShortcut.createMouseShortcut(definition);

        if (shortcut == null) {
            throw new XmlParsingError("Invalid keystroke definition '" + definition + "' [Type: " + MOUSE_SHORTCUT + ", Action: " + descriptor.getId() + "]");
        }

        if (element.hasAttribute(ATTRIBUTE_MAC_OS) && "yes".equals(element.getAttribute(ATTRIBUTE_MAC_OS)) != OsUtil.isAnyMac()) {
            // ignore shortcuts which don't match the current OS
            return;
        }

        if (!element.hasAttribute(ATTRIBUTE_MAC_OS) && OsUtil.isAnyMac()) {
            descriptor.addShortcut(convertShortcut(shortcut));
        } else {
            descriptor.addShortcut(shortcut);
        }
    }

    /**
     * The lookup sees every top-level item, since references are read only in the second pass,
     * plus any nested item registered earlier in document order.
     */
    private static Descriptor<? extends Item> parseReference(ActionsModelImpl model, Element element) {
        String refId = element.getAttribute(ATTRIBUTE_REF_ID);
        Descriptor<? extends Item> descriptor = model.getDescriptor(refId);
        if (descriptor == null) {
            throw new XmlParsingError("Reference having id '" + refId + "' not found");
        }
        return descriptor;
    }

    /**
     * Keeps the key code and the event type; only the modifiers are remapped.
     */
    private static Shortcut convertShortcut(KeyboardShortcut shortcut) {
        return new KeyboardShortcut(shortcut.getKeyCode(), mapModifiersToMacOs(shortcut.getModifiers()), shortcut.getKeyEventType());
    }

    /**
     * Keeps the button and the click count; only the modifiers are remapped.
     */
    private static Shortcut convertShortcut(MouseShortcut shortcut) {
        return new MouseShortcut(shortcut.getButton(), shortcut.getClickCount(), mapModifiersToMacOs(shortcut.getModifiers()));
    }

    /**
     * The old-style masks (CTRL_MASK, META_MASK) and the extended masks (CTRL_DOWN_MASK,
     * META_DOWN_MASK) are swapped independently. All four bits are cleared before any is set
     * again, so a value with both control and meta keeps both. For example, CTRL_DOWN_MASK (128) |
     * SHIFT_DOWN_MASK (64) = 192 becomes META_DOWN_MASK (256) | 64 = 320.
     */
    private static int mapModifiersToMacOs(int modifiers) {
        // swap meta and control modifiers
        boolean meta = false;
        boolean metaDown = false;
        boolean control = false;
        boolean controlDown = false;

        if ((modifiers & InputEvent.META_MASK) != 0) {
            modifiers = modifiers & ~InputEvent.META_MASK;
            meta = true;
        }
        if ((modifiers & InputEvent.META_DOWN_MASK) != 0) {
            modifiers = modifiers & ~InputEvent.META_DOWN_MASK;
            metaDown = true;
        }
        if ((modifiers & InputEvent.CTRL_MASK) != 0) {
            modifiers = modifiers & ~InputEvent.CTRL_MASK;
            control = true;
        }
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
            modifiers = modifiers & ~InputEvent.CTRL_DOWN_MASK;
            controlDown = true;
        }

        if (meta) {
            modifiers |= InputEvent.CTRL_MASK;
        }
        if (metaDown) {
            modifiers |= InputEvent.CTRL_DOWN_MASK;
        }
        if (control) {
            modifiers |= InputEvent.META_MASK;
        }
        if (controlDown) {
            modifiers |= InputEvent.META_DOWN_MASK;
        }
        // The swapped value goes through KeymapUtil.mapOldModifiers before it is stored in the new
        // shortcut.
        return KeymapUtil.mapOldModifiers(modifiers);
    }

}
