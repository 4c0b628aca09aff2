package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host server's persistence API: a condition on an entity's Java fields.
 */
public interface Clause {

    boolean matches(Object entity);
}
