// In-memory stand-in of Realm's io.realm.RealmQuery for this project's tests/host (Realm's native
// library can't load here). Conditions read model fields by reflection; a dotted name such as
// "categories.id" follows links and matches when any element of a linked list matches.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Realm realm;
    final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negateNext;
    private String sortField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(fieldName, v -> Arrays.stream(values).anyMatch(x -> same(v, x)));
    }

    /** Negates the next condition only. */
    public RealmQuery<E> not() {
        negateNext = !negateNext;
        return this;
    }

    /** Ascending, nulls first. */
    public RealmQuery<E> sort(String fieldName) {
        sortField = fieldName;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, run());
    }

    /** Nothing runs in the background here, so the results come back already loaded. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        realm.checkOpen();
        List<E> out = new ArrayList<>();
        synchronized (Realm.TABLES) {
            if (Realm.touched != null) Realm.touched.add(clazz); // found objects may be edited in place
            for (Object row : Realm.table(clazz)) {
                if (conditions.stream().allMatch(c -> c.test(row))) out.add(clazz.cast(row));
            }
        }
        if (sortField != null) {
            out.sort(Comparator.comparing(row -> (Comparable<Object>) fieldValue(row, sortField),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return out;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        String[] path = fieldName.split("\\.");
        boolean negate = negateNext;
        negateNext = false;
        conditions.add(row -> matches(row, path, 0, test) != negate);
        return this;
    }

    private static boolean matches(Object obj, String[] path, int i, Predicate<Object> test) {
        Object v = fieldValue(obj, path[i]);
        if (i == path.length - 1) return test.test(v);
        if (v instanceof Iterable) {
            for (Object e : (Iterable<?>) v) if (e != null && matches(e, path, i + 1, test)) return true;
            return false;
        }
        return v != null && matches(v, path, i + 1, test);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    static Object fieldValue(Object obj, String name) {
        Field f = field(obj.getClass(), name);
        if (f == null) throw new IllegalArgumentException("Invalid field '" + name + "' in " + obj.getClass().getSimpleName());
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key used by insertOrUpdate: the model's {@code id} field, or null if it has none. */
    static Object idOf(Object obj) {
        return field(obj.getClass(), "id") == null ? null : fieldValue(obj, "id");
    }

    /** Model objects held in the object's fields, directly or in lists. */
    static List<Object> links(Object obj) {
        List<Object> out = new ArrayList<>();
        for (Class<?> c = obj.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                Object v = fieldValue(obj, f.getName());
                if (v instanceof RealmObject) out.add(v);
                if (v instanceof Iterable) for (Object e : (Iterable<?>) v) if (e instanceof RealmObject) out.add(e);
            }
        }
        return out;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
