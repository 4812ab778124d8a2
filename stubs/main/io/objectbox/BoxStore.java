// Stand-in for ObjectBox's BoxStore: an in-memory store with one Box per entity class (nothing is
// written to disk).
package io.objectbox;

import java.util.HashMap;
import java.util.Map;

public class BoxStore {

    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            box = new Box<>();
            boxes.put(entityClass, box);
        }
        return box;
    }
}
