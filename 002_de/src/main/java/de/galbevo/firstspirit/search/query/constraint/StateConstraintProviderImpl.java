/*
 * Forwards named and createdBy to a single StateConstraintImpl that stores the values and returns
 * itself, so every chained call fills the same object.
 */
package de.galbevo.firstspirit.search.query.constraint;

public class StateConstraintProviderImpl implements StateConstraintProvider {

	/**
	 * Shared across calls: a second named call on this provider overwrites the first.
	 */
	private StateConstraintImpl _constraint = new StateConstraintImpl();

	@Override
	public StateConstraint createdBy(final String userName) {
		return _constraint.createdBy(userName);
	}

	@Override
	public StateConstraint named(final String name) {
		return _constraint.named(name);
	}

	public static class StateConstraintImpl implements StateConstraint {

		private String _userName;
		private String _name;

		@Override
		public StateConstraint createdBy(final String userName) {
			_userName = userName;
			return this;
		}

		@Override
		public StateConstraint named(final String name) {
			_name = name;
			return this;
		}

		public String getName() {
			return _name;
		}

		public String getUserName() {
			return _userName;
		}
	}
}
