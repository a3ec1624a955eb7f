// In-memory stand-in of Realm's io.realm.Realm for this project's tests/host (Realm's native library
// can't load here). One process-wide store holds a list of objects per model class; objects are kept
// as given (queries hand back the stored instances, so edits inside a transaction persist). Writes
// need executeTransaction; after each commit, observers of the changed classes are told.
package io.realm;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    static final List<Consumer<Set<Class<?>>>> OBSERVERS = new CopyOnWriteArrayList<>();
    /** Classes written (or read, and so maybe edited) by the running transaction; null outside one. */
    static Set<Class<?>> touched;
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    private Realm() {
    }

    /** A new process: the in-memory store starts empty, like a fresh files dir. */
    public static synchronized void init(Context context) {
        synchronized (TABLES) {
            TABLES.clear();
            OBSERVERS.clear();
        }
        defaultConfiguration = new RealmConfiguration();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm();
    }

    boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    /** Runs the block now on this thread; a throw rolls the store's lists back and is rethrown. */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        Set<Class<?>> changed;
        synchronized (TABLES) {
            if (touched != null) throw new IllegalStateException("The Realm is already in a write transaction");
            Map<Class<?>, List<Object>> backup = new HashMap<>();
            TABLES.forEach((c, rows) -> backup.put(c, new ArrayList<>(rows)));
            touched = new HashSet<>();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                TABLES.clear();
                TABLES.putAll(backup);
                throw e;
            } finally {
                changed = touched;
                touched = null;
            }
        }
        for (Consumer<Set<Class<?>>> observer : OBSERVERS) observer.accept(changed);
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E> E copyToRealm(E object) {
        store(object, false);
        return object;
    }

    /** Replaces stored objects with the same {@code id}, nested model objects and lists included. */
    public void insertOrUpdate(Collection<?> objects) {
        for (Object o : objects) store(o, true);
    }

    public void delete(Class<?> clazz) {
        synchronized (TABLES) {
            checkInTransaction();
            table(clazz).clear();
            touched.add(clazz);
        }
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    static void checkInTransaction() {
        if (touched == null) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    static List<Object> table(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private void store(Object object, boolean update) {
        checkOpen();
        synchronized (TABLES) {
            checkInTransaction();
            List<Object> rows = table(object.getClass());
            touched.add(object.getClass());
            for (Object row : rows) if (row == object) return;
            Object key = update ? RealmQuery.idOf(object) : null;
            int at = -1;
            for (int i = 0; key != null && at < 0 && i < rows.size(); i++) {
                if (key.equals(RealmQuery.idOf(rows.get(i)))) at = i;
            }
            if (at >= 0) rows.set(at, object); else rows.add(object);
            for (Object linked : RealmQuery.links(object)) store(linked, update);
        }
    }
}
