/*
 * Records which store element a tab shows: element id, store type, an entity id for datasets, a
 * release flag and an optional revision. An instance is built either through create, from a live
 * ElementTabConfiguration, or from a data string in the V1 or V2 format. A live instance reads the
 * element from its configuration. One built from a string finds it again in a Project through
 * getElement. write emits the V2 format that the string constructor parses.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tab configuration for persisting a tab configuration for a {@link ElementTabConfiguration}.
 *
 * <strong>For internal use only.</strong>
 *
 * @exclude
 */
public class ElementTabConfigPersistence extends DefaultTabConfigPersistence {
  static final String TYPE = "guiElement";

  /**
   * Legacy form: digits, underscore, one word character, then an optional comma and parameter,
   * e.g. "42_P,foo" gives id 42 and store char 'P'; the parameter is not kept.
   */
  private static final Pattern V1_LEGACY = Pattern.compile("^(\\d+)_(\\w)(,(.*))?$");

  /**
   * Five fields joined by underscores; the entity and revision fields may be empty, and the id,
   * entity and revision may be negative. E.g. "42_C_7_true_" gives id 42, store 'C', entity 7,
   * release true and no revision.
   */
  private static final Pattern V2 = Pattern.compile("^(-?\\d+)_(\\w)_(-?\\d*)_(true|false)_(-?\\d*)$");

  /**
   * Only the constructor taking a configuration sets this; instances parsed from a string leave it
   * null, which makes getElement and toString fall back to the stored fields.
   */
  @Expose(serialize = false, deserialize = false)
  private ElementTabConfiguration _configuration;

  @SerializedName("id")
  private long _id;

  @SerializedName("store")
  private Store.Type _storeType;

  /**
   * Set only when the element is a Dataset; it stays null for other elements and in the legacy
   * format.
   */
  @SerializedName("entity")
  private Long _entityId;  // content only!

  @SerializedName("rel")
  private boolean _release;

  /**
   * Null means no specific revision, so getElement uses the project's current user service.
   */
  @SerializedName("rev")
  private Long _revision;

  private ElementTabConfigPersistence(final ElementTabConfiguration configuration) {
    _configuration = configuration;

    // If the store element is null, every field keeps its default; create checks for this before
    // calling.
    final IDProvider element = _configuration.getGuiStoreElement().getStoreElement();
    if (element != null) {
      _id = element.getId();
      _storeType = element.getStore().getType();
      if (element instanceof Dataset) {
        _entityId = ContentUtil.getTechnicalId(((Dataset) element).getEntity());
      }
      if (element instanceof Dataset) {
        _release = ((Dataset) element).getEntity().getSession().isRelease();
      } else {
        _release = element.getStore().isRelease();
      }
      final Revision revision = element.getStore().getUserService().getRevision();
      // A revision id of -1 is not recorded, so _revision stays null in that case.
      if (revision != null && revision.getId() != -1) {
        _revision = revision.getId();
      }
    }
  }

  /**
   * Creates a serializable tab configuration based on the given data string.
   *
   * @param data the data string to use.
   */
  public ElementTabConfigPersistence(final String data) {
    // V1_LEGACY=^(\d+)_(\w)(,(.*))?$
    // $1=GUI der Plugin-ID des Initial-Plugins
    // $2=char Ziel-Store für das Initial-Plugin
    // $4=String parameter
    final Matcher v1 = V1_LEGACY.matcher(data);
    // V1 is tried first. With its anchors, find only matches the whole string. A legacy string
    // sets only the id and store type, leaving entity and revision null and release false.
    if (v1.find()) {
      _id = Long.parseLong(v1.group(1));
      _storeType = Store.Type.forTypeChar(v1.group(2).charAt(0));
    } else {
      final Matcher v2 = V2.matcher(data);
      if (v2.find()) {
        // $1=GUI ID des Initial-Plugins
        // $2=char Ziel-Store für das Initial-Plugin
        // $3=optional entityId bei einem Datensatz
        // $4=Release-Flag
        // $5=optional Revision
        _id = Long.parseLong(v2.group(1));
        _storeType = Store.Type.forTypeChar(v2.group(2).charAt(0));
        // An empty entity or revision field leaves the value null instead of calling parseLong on
        // an empty string.
        if (!StringUtil.isEmpty(v2.group(3))) {
          _entityId = Long.parseLong(v2.group(3));
        }

        _release = Boolean.parseBoolean(v2.group(4));

        if (!StringUtil.isEmpty(v2.group(5))) {
          _revision = Long.parseLong(v2.group(5));
        }
      } else {
        // A string matching neither format is rejected, with the data string in the message.
        throw new IllegalArgumentException("Unknown data string '" + data + "'!");
      }
    }
  }

  public Store.Type getStoreType() {
    return _storeType;
  }

  public long getGuiElementId() {
    return _id;
  }

  public Long getEntityId() {
    return _entityId;
  }

  public boolean isRelease() {
    return _release;
  }

  public Long getRevision() {
    return _revision;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void write(final StringBuilder out) {
    final GuiStoreElement guiElement = _configuration.getGuiStoreElement();
    final IDProvider element = guiElement.getStoreElement();
    if (element != null) {
      // Writes id, store type char, entity id, release flag and revision, joined by underscores to
      // mirror V2. A plain element without a revision gives e.g. "42_C__false_". Nothing is
      // written when the element is null.
      out.append(element.getId()).append('_').append(element.getStore().getType().getTypeChar()).append('_');
      if (element instanceof Dataset) {
        out.append(ContentUtil.getTechnicalId(((Dataset) element).getEntity()));
      }
      out.append('_');
      if (element instanceof Dataset) {
        out.append(((Dataset) element).getEntity().getSession().isRelease());
      } else {
        out.append(element.getStore().isRelease());
      }
      out.append('_');

      final Revision revision = element.getStore().getUserService().getRevision();
      if (revision != null && revision.getId() != -1) {
        out.append(revision.getId());
      }
    }
  }

  /**
   * Returns the IDProvider of the represented project element, either from the assigned tab configuration or
   * loaded from the given project.
   *
   * @return the managed IDProvider element or {@code null}
   */
  public IDProvider getElement(final Project project) {
    // A live configuration takes priority, so its current store element is returned without any
    // project lookup.
    if (_configuration != null) {
      // zugeordnete Konfiguration gefunden, aktuellen StoreElement verwenden
      final GuiStoreElement guiElement = _configuration.getGuiStoreElement();
      return guiElement.getStoreElement();
    } else {
      // Store und GuiID ermitteln (PluginID, optionale EntityID, Rel.- oder Arbeits-Store)
      UserService userService;
      // A stored revision selects the user service of that revision; without one, the project's
      // current service is used.
      if (_revision != null) {
        userService = project.getUserService(_revision);
      } else {
        userService = project.getUserService();
      }
      final Store store = userService.getStore(_storeType, _release);
      final IDProvider element = store.getStoreElement(_id);
      // With an entity id, the element must be a Content2. The entity is looked up by entity type
      // name in the schema session for the release flag, and its dataset is returned. The result
      // is null if the entity is gone or the element is not a Content2.
      if (element != null && _entityId != null) {
        if (element instanceof Content2) {
          final Content2 content2 = (Content2) element;
          final Schema schema = content2.getSchema();
          final Session session = schema.getSession(_release);
          final String name = content2.getEntityType().getName();
          final Entity entity = session.find(name, _entityId);
          if (entity != null) {
            return content2.getDataset(entity);
          } else {
            return null; // entity wurde gelöscht, kein dataset zu finden!!
          }
        } else {
          return null;
        }

      }
      return element;
    }
  }

  @Override
  public String toString() {
    final StringBuilder out = new StringBuilder();
    out.append("ElementTabConfigPersistence[");
    // With a configuration, the text matches write. Without one, the store type is printed with
    // its toString instead of its type char, so that text is not guaranteed to parse back.
    if (_configuration != null) {
      write(out);
    } else {
      // Nur partielle Information!
      out.append(_id).append('_').append(_storeType).append('_');
      if (_entityId != null) {
        out.append(_entityId);
      }
      out.append('_').append(_release).append('_');
      if (_revision != null) {
        out.append(_revision);
      }
    }
    out.append(']');
    return out.toString();
  }

  public static TabConfigPersistence create(final ElementTabConfiguration elementTabConfiguration) {
    // Returns null, rather than a half-filled instance, when the GUI element has no store element.
    if (elementTabConfiguration.getGuiStoreElement().getStoreElement() != null) {
      return new ElementTabConfigPersistence(elementTabConfiguration);
    }
    return null;
  }
}
