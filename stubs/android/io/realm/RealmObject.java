// In-memory stand-in of Realm's io.realm.RealmObject for this project's tests/host (Realm's native
// library can't load here). Models extend it; their fields are read by reflection in RealmQuery.
package io.realm;

public abstract class RealmObject {
}
