package com.pb.spectrum.api.persistence;

/**
 * Stand-in for the host server's persistence API: a query ready to run.
 */
public interface Query<T> {

    ResultSet<T> execute();
}
