/*
 * Holds one registered source view plugin and the currently active source: a channel source
 * provider, its template set and the editor showing it. setActiveSource replaces all three
 * together. resetActiveSourceView clears them only when given the same editor instance, and first
 * notifies the plugin through onHide. resetSourceViewPlugin likewise clears the plugin only if the
 * given instance is the registered one.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;

import javax.swing.text.JTextComponent;

public class SourceViewAgentImpl implements SourceViewAgent
{
  private SourceViewPlugin _sourceViewPlugin;
  private TemplateSet _templateSet;
  private ChannelSourceProvider _channelSourceProvider;
  private JTextComponent _editor;

  @Override
  public void setSourceViewPlugin(SourceViewPlugin sourceViewPlugin)
  {
    // we don't support multiple plugins at once ...
    _sourceViewPlugin = sourceViewPlugin;
  }

  @Override
  public void resetSourceViewPlugin(SourceViewPlugin sourceViewPlugin)
  {
    // Compared by identity, so if another plugin was set in the meantime it stays registered.
    if (_sourceViewPlugin == sourceViewPlugin)
    {
      _sourceViewPlugin = null;
    }
  }

  @Override
  public SourceViewPlugin getSourceViewPlugin()
  {
    return _sourceViewPlugin;
  }

  @Override
  public void setActiveSource(ChannelSourceProvider channelSourceProvider, TemplateSet templateSet, JTextComponent editor)
  {
    _channelSourceProvider = channelSourceProvider;
    _editor = editor;
    _templateSet = templateSet;
  }

  @Override
  public void resetActiveSourceView(JTextComponent editor)
  {
    if (editor == _editor)
    {
      if (_sourceViewPlugin != null)
      {
        // onHide runs before the fields are cleared, so the plugin still receives the outgoing
        // provider, template set and editor.
        _sourceViewPlugin.onHide(_channelSourceProvider, _templateSet, _editor);
      }
      _channelSourceProvider = null;
      _templateSet = null;
      _editor = null;
    }
  }

  @Override
  public ChannelSourceProvider getActiveTemplate()
  {
    return _channelSourceProvider;
  }

  @Override
  public TemplateSet getActiveTemplateSet()
  {
    return _templateSet;
  }

  @Override
  public JTextComponent getActiveEditor()
  {
    return _editor;
  }
}
