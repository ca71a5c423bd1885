/*
 * Wraps a DeployTaskDTO as a deploy task and builds the matching DeployTarget object from the
 * target DTO it holds. Targets are made by DeployTargetFactory classes published through the
 * ModuleManager. One path picks the factory by the DTO's exact class to wrap an existing target;
 * the other picks it by the requested API type to make a new one. The built target is cached in a
 * field, which setTarget keeps in step with the DTO.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDTO;
import de.galbevo.firstspirit.server.scheduler.DeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.DeployTaskDTO;

import java.util.ArrayList;
import java.util.List;

public class DeployTaskImpl extends ScheduleTaskImpl<DeployTaskDTO> implements DeployTask {

	private DeployTarget _target;
	
	public DeployTaskImpl(final ScheduleEntryImpl entry, final DeployTaskDTO dto) {
		super(entry, dto);
	}

	@Override
	public Type getType() {
		return getDto().getType();
	}
	
	@Override
	public void setType(final Type type) {
		getScheduleEntry().checkChangePermission();
		if (type != getType()) {
			getDto().setType(type);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public final DeployTarget getTarget() {
		// The target is built once and cached. When the DTO has no target, null is returned and
		// nothing is cached, so a target set later is still picked up.
		if (_target == null) {
			final DeployTargetDTO targetDto = getDto().getTarget();
			if (targetDto == null) {
				return null;
			} else {
				_target = createTarget(targetDto);
			}
		}
		return _target;
	}

	protected DeployTarget createTarget(final DeployTargetDTO targetDto) {
		for (final Class<? extends DeployTargetFactory> factoryClass : getScheduleEntry().getManager(ModuleManager.class).getPublicClasses(
				DeployTargetFactory.class)) {
			try {
				@SuppressWarnings("unchecked") final DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget> factory = factoryClass
						.newInstance();
				// The match is on the exact class, so a factory for a superclass of the DTO type
				// is skipped. Factories that cannot be instantiated are logged and skipped, and
				// the first matching one wins.
				if (factory.getDtoType() != targetDto.getClass()) {
					continue;
				}
				return factory.create(this, targetDto);
			} catch (InstantiationException e) {
				Logging.logError("factory failure in " + factoryClass, e, DeployTaskImpl.class);
			} catch (IllegalAccessException e) {
                Logging.logError("factory failure in " + factoryClass, e, DeployTaskImpl.class);
			}
		}
		throw new IllegalStateException("no valid factory for dto type " + targetDto.getClass());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends DeployTarget> T createTarget(final Class<T> type) {
		for (final Class<? extends DeployTargetFactory> factoryClass : getScheduleEntry().getManager(ModuleManager.class).getPublicClasses(
				DeployTargetFactory.class)) {
			try {
				final DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget> factory = factoryClass.newInstance();
				// Accepts the first factory whose API type is the requested type or a subtype. The
				// new target gets a fresh DTO from the factory but is not attached to this task,
				// so setTarget must still be called to store it.
				if (!type.isAssignableFrom(factory.getApiType())) {
					continue;
				}				
				final DeployTargetDTO dto = factory.create();
				return type.cast(factory.create(this, dto));
			} catch (InstantiationException e) {
				Logging.logError("factory failure in " + factoryClass, e, DeployTaskImpl.class);
			} catch (IllegalAccessException e) {
                Logging.logError("factory failure in " + factoryClass, e, DeployTaskImpl.class);
			}
		}
		throw new IllegalArgumentException("no valid factory for type " + type);
	}
		
	@Override
	public void setTarget(final DeployTarget target) {
		setTarget((AbstractDeployTarget<?>) target);
	}
	
	private void setTarget(final AbstractDeployTarget<?> target) {
		getScheduleEntry().checkChangePermission();
		if (target == null) {
			_target = null;
			getDto().setTarget(null);
		} else {
			_target = target;
			getDto().setTarget(target.getDto());
		}
		// The entry is marked changed on every call, even when the same target is set again.
		getScheduleEntry().setChanged(this);
	}
	
	@Override
	public List<String> checkParams() {
		final List<String> result = new ArrayList<String>();
		if (getDto().getTarget() == null) {
			result.add("target not set");
		} else {
			result.addAll(getTarget().checkParams());
		}
		return result;
	}
	
}
