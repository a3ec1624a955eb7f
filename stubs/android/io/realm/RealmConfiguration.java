// In-memory stand-in of Realm's io.realm.RealmConfiguration for this project's tests/host (Realm's
// native library can't load here). The store lives in memory, so there is no schema file to migrate.
package io.realm;

public class RealmConfiguration {

    public static class Builder {
        public Builder deleteRealmIfMigrationNeeded() {
            return this; // nothing on disk, so never a migration to skip
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
