package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host server's persistence API: selects the entities of one class that match a
 * clause.
 */
public class Select {
    private final Class<?> entityClass;
    private Clause clause;

    Select(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Select where(Clause clause) {
        this.clause = clause;
        return this;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Clause getClause() {
        return clause;
    }
}
