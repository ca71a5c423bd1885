/*
 * Decorates a Link with an identifier path and a meta flag so that links can take part in the
 * Identifiable contract. Every Link method forwards unchanged to the wrapped link, and getValue
 * exposes that link itself. This means setters here change the wrapped instance, so any other
 * holder of it sees the change.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.forms.FormData;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

final class IdentifiableLink implements Link, Identifiable {

  private final List<Serializable> _identifier;
  private final Link _link;
  private final boolean _meta;


  IdentifiableLink(final List<Serializable> identifier, final Link link, final boolean metaData) {
    // A null identifier becomes an empty list, so getIdentifiers never returns null. A non-null
    // list is stored as passed, not copied, so later changes by the caller show through here.
    _identifier = identifier == null ? Collections.emptyList() : identifier;
    _link = link;
    _meta = metaData;
  }

  @Override
  public List<? extends Serializable> getIdentifiers() {
    // This returns the stored list itself, not an unmodifiable view, so callers can alter this
    // wrapper's identifier path.
    return _identifier;
  }

  @Override
  public Object getValue() {
    return _link;
  }

  @Override
  public boolean isMeta() {
    return _meta;
  }

  @Override
  public Data getData() {
    return _link.getData();
  }

  @Override
  public void setData(final Data data) {
    // The data is set on the shared wrapped link, not on a copy held by this wrapper.
    _link.setData(data);
  }

  @Override
  public FormData getFormData() {
    return _link.getFormData();
  }

  @Override
  public void setFormData(final FormData formData) {
    _link.setFormData(formData);
  }

  @Override
  public Element getNode() {
    return _link.getNode();
  }

  @Override
  public String getTypeName() {
    return _link.getTypeName();
  }

  @Override
  public String getTemplateName() {
    return _link.getTemplateName();
  }

  @Override
  public LinkTemplate getTemplate() {
    return _link.getTemplate();
  }

  @Override
  public void setTemplate(final LinkTemplate linkTemplate) {
    _link.setTemplate(linkTemplate);
  }

  @Override
  public String getText() {
    return _link.getText();
  }

  @Override
  public void setText(final String text) {
    _link.setText(text);
  }

  @Override
  public void setComment(final String comment) {
    _link.setComment(comment);
  }

  @Override
  public String setAttribute(final String name, final Object value) {
    return _link.setAttribute(name, value);
  }

  @Override
  public List<Reference> findReferences(final Language language) {
    return _link.findReferences(language);
  }

  @Override
  public Language getLinkLanguage() {
    return _link.getLinkLanguage();
  }

  @Override
  public boolean isSet(final String name) {
    return _link.isSet(name);
  }

  @Override
  public Object get(final String name) {
    return _link.get(name);
  }
}
