// Stand-in for ObjectBox's Property: one field of an entity class, by name, for queries (the
// entity's meta class declares them, e.g. `new Property<>(GameBean.class, "packageName")`).
package io.objectbox;

import java.lang.reflect.Field;

public class Property<ENTITY> {

    public final String name;
    private final Field field;

    public Property(Class<ENTITY> entityClass, String name) {
        this.name = name;
        try {
            field = entityClass.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + entityClass, e);
        }
        field.setAccessible(true);
    }

    public Object get(ENTITY entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
