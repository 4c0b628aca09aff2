package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host server's persistence API: a small in-memory store. Only the {@link Property}
 * fields of an entity are kept, under their stored names, and a query gives new instances that hold
 * only those fields.
 */
public class EntityManager {
    private final Map<Class<?>, Map<Object, Map<String, Object>>> store = new HashMap<>();
    private long nextKey;

    public void registerEntity(Class<?> entityClass) {
        store.putIfAbsent(entityClass, new LinkedHashMap<>());
    }

    /**
     * Stores the entity's properties. An empty auto-generated identifier is filled in first; an
     * entity whose identifier is already stored replaces the stored one.
     */
    public void persist(Object entity) {
        Map<Object, Map<String, Object>> records = store.get(entity.getClass());
        if (records == null) {
            throw new IllegalStateException(entity.getClass().getName() + " is not a registered entity");
        }
        Map<String, Object> record = new HashMap<>();
        Object key = null;
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(entity);
                Id id = field.getAnnotation(Id.class);
                if (id != null) {
                    if (value == null && id.autoGenerate()) {
                        value = UUID.randomUUID().toString();
                        field.set(entity, value);
                    }
                    key = value;
                }
                record.put(storedName(field, property), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        records.put(key != null ? key : nextKey++, record);
    }

    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    /**
     * The query reads the store when it is executed. Its where-clause names the entity's Java fields.
     */
    public <T> Query<T> createQuery(Select select) {
        return () -> {
            List<T> results = new ArrayList<>();
            for (Map<String, Object> record : store.get(select.getEntityClass()).values()) {
                @SuppressWarnings("unchecked")
                T entity = (T) load(select.getEntityClass(), record);
                if (select.getClause() == null || select.getClause().matches(entity)) {
                    results.add(entity);
                }
            }
            return () -> results;
        };
    }

    private static Object load(Class<?> entityClass, Map<String, Object> record) {
        try {
            Object entity = entityClass.getDeclaredConstructor().newInstance();
            for (Field field : entityClass.getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property != null) {
                    field.setAccessible(true);
                    field.set(entity, record.get(storedName(field, property)));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String storedName(Field field, Property property) {
        return property.name().isEmpty() ? field.getName() : property.name();
    }
}
