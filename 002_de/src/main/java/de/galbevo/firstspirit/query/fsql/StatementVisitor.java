/*
 * Visits the four statement kinds through separate overloads; FsqlWords.accept calls the matching
 * overload with itself. Adapter supplies empty bodies, so subclasses override only the kinds they
 * need.
 */
package de.galbevo.firstspirit.query.fsql;

public interface StatementVisitor {
    void visit(final FsqlClause clause);

    void visit(final FsqlJoinedStatement statement);

    void visit(final FsqlParentheticStatement statement);

    void visit(final FsqlWords words);

    static abstract class Adapter implements StatementVisitor {
        @Override
        public void visit(final FsqlClause clause) {
        }

        @Override
        public void visit(final FsqlJoinedStatement statement) {
        }

        @Override
        public void visit(final FsqlParentheticStatement statement) {
        }

        @Override
        public void visit(final FsqlWords words) {
        }
    }
}
