// Stand-in for ObjectBox's Box: the in-memory objects of one entity class.
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class Box<T> {

    private final List<T> entities = new ArrayList<>();

    Box() {
    }

    /** Stores the object (an object already stored stays stored once). */
    public synchronized void put(T entity) {
        // Objects are matched by identity, unlike ObjectBox, which matches by ID, so two objects
        // sharing an ID both stay.
        if (!contains(entity)) {
            entities.add(entity);
        }
    }

    public synchronized List<T> getAll() {
        return new ArrayList<>(entities);
    }

    public synchronized void remove(T entity) {
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i) == entity) {
                entities.remove(i);
                return;
            }
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    private boolean contains(T entity) {
        for (T stored : entities) {
            if (stored == entity) {
                return true;
            }
        }
        return false;
    }
}
