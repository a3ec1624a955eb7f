// In-memory stand-in of Realm's io.realm.kotlin query extension for this project's tests/host
// (Realm's native library can't load here): Kotlin can't call the Java method named `in` plainly.
package io.realm.kotlin

import io.realm.RealmQuery

fun <T> RealmQuery<T>.oneOf(propertyName: String, value: Array<out Int?>): RealmQuery<T> =
    this.`in`(propertyName, value)
