// In-memory stand-in of Realm's io.realm.RealmList for this project's tests/host (Realm's native
// library can't load here): a plain ArrayList, so Gson can fill it through its no-arg constructor.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
