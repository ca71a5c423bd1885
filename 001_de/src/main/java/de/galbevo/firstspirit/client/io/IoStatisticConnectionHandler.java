/*
 * Keeps one IoStatisticSysBean registered with the action processor for the current connection.
 * getModelTypes enrolls this handler with ConnectionHandler's dispatch, which sends connection
 * changes to the typed onModelChange. Each non-null connection replaces the previous bean with one
 * built over that connection's IoStatistic, while a null connection only unregisters the bean.
 * Bean changes use the processor stored by registered.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.client.control.ConnectionHandler;

import java.util.Collection;

/**
 * Registers an {@link IoStatisticSysBean} for the io statistic of the current connection.
 */
public class IoStatisticConnectionHandler
  implements
    ModelChangeListener,
    ModelChangeReceiver<Connection>,
    RegistrationListener
{
  private final ModelChangeDispatcher _modelChangeDispatcher = new ModelChangeDispatcher();

  private IoStatisticSysBean _sysBean;

  private ActionProcessor _processor;

  @Override
  public void registered(final ActionProcessor processor)
  {
    _processor = processor;
  }

  @Override
  public void unregistered(final ActionProcessor processor)
  {
    _processor = null;
  }

  @Override
  public Collection<ModelType> getModelTypes()
  {
    // Enrollment is done each time the model types are requested, before they are read from the
    // dispatcher.
    ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, this);
    return _modelChangeDispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
  {
    _modelChangeDispatcher.onModelChange(process, event);
  }

  @Override
  public void onModelChange(final ActionProcess process, final Connection model)
  {
    if(model != null)
    {
      // The old bean is unregistered first, so at most one bean is registered at a time.
      unregisterIoStatistic();
      // The connection must be a ConnectionImpl; any other type fails this cast.
      _sysBean = new IoStatisticSysBean(((ConnectionImpl) model).getIoStatistic());
      registerIoStatistic();
    }
    else
    {
      unregisterIoStatistic();
    }
  }

  private void registerIoStatistic()
  {
    if(_sysBean != null)
    {
      _processor.register(_sysBean);
    }
  }

  private void unregisterIoStatistic()
  {
    if(_sysBean != null)
    {
      _processor.unregister(_sysBean);
      // Clearing the field makes a second unregister, or a null connection, do nothing.
      _sysBean = null;
    }
  }

}
