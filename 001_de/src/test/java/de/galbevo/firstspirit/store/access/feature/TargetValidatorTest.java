package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

public class TargetValidatorTest {

	/** Answers every call with an empty value; interfaces are answered with another stub. */
	private static final InvocationHandler STUB = (proxy, method, args) -> {
		final String name = method.getName();
		if (name.equals("isReferenceBroken")) {
			throw new ReferenceMismatchException("type mismatch", stub(IDProvider.class));
		}
		final Class<?> type = name.equals("getService") ? (Class<?>) args[0] : method.getReturnType();
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("equals")) {
			return proxy == args[0];
		} else if (type == boolean.class) {
			return false;
		} else if (type == long.class) {
			return 0L;
		} else if (type == int.class) {
			return 0;
		} else if (type == Map.class) {
			return new HashMap<>();
		} else if (type == List.class) {
			return Collections.emptyList();
		}
		return type.isInterface() ? stub(type) : null;
	};

	private static <T> T stub(final Class<T> type) {
		return type.cast(Proxy.newProxyInstance(TargetValidatorTest.class.getClassLoader(), new Class<?>[]{type}, STUB));
	}

	@Test
	public void scheduleReferenceOfOtherTypeIsRecordedAsError() {
		final TargetValidator validator = new TargetValidator(stub(TargetContext.class));
		final IdProviderReference reference = new IdProviderReference(7L, null, "start", UUID.randomUUID(), PageRef.class,
				Store.Type.SITESTORE, null, null, null);

		final List<FeatureError> errors = validator.validateScheduleReferences(Collections.singleton(reference));

		assertEquals(1, errors.size());
		assertEquals(FeatureError.Code.MISSING_SCHEDULE_ENTRY_REFERENCE, errors.get(0).getErrorCode());
	}
}
