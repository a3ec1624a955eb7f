// In-memory stand-in of Realm's io.realm.RealmResults for this project's tests/host (Realm's native
// library can't load here). A snapshot of a query's matches; asFlowable() emits it, then a fresh
// snapshot after every committed transaction that changed the queried class.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import java.util.AbstractList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final List<E> rows;

    RealmResults(RealmQuery<E> query, List<E> rows) {
        this.query = query;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        boolean any = false;
        while (!rows.isEmpty()) any |= deleteFirstFromRealm();
        return any;
    }

    public boolean deleteFirstFromRealm() {
        query.realm.checkOpen();
        synchronized (Realm.TABLES) {
            Realm.checkInTransaction();
            if (rows.isEmpty()) return false;
            Object first = rows.remove(0);
            List<Object> table = Realm.table(query.clazz);
            table.removeIf(row -> row == first);
            Realm.touched.add(query.clazz);
            return true;
        }
    }

    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            Consumer<Set<Class<?>>> observer = changed -> {
                if (changed.contains(query.clazz) && !query.realm.isClosed()) emitter.onNext(query.findAll());
            };
            Realm.OBSERVERS.add(observer);
            emitter.setCancellable(() -> Realm.OBSERVERS.remove(observer));
            emitter.onNext(this);
        }, BackpressureStrategy.LATEST);
    }
}
