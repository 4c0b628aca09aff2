package com.pb.spectrum.api.persistence.query;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Stand-in for the host server's persistence API: builds selects and their clauses. Clauses name
 * the entity's Java fields.
 */
public class StatementBuilder {

    public Select select(Class<?> entityClass) {
        return new Select(entityClass);
    }

    public static Clause eq(String fieldName, Object value) {
        return entity -> {
            try {
                Field field = entity.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                return Objects.equals(field.get(entity), value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(fieldName + " is not a field of " + entity.getClass().getName(), e);
            }
        };
    }

    public static Clause and(Clause... clauses) {
        return entity -> {
            for (Clause clause : clauses) {
                if (!clause.matches(entity)) {
                    return false;
                }
            }
            return true;
        };
    }
}
