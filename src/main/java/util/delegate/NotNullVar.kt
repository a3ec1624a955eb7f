/*
 * Keeps the value in a nullable field. Reading before the first set throws IllegalStateException
 * naming the property, and each later set overwrites the value.
 */
package util.delegate

import kotlin.reflect.KProperty as Property

internal class NotNullVar<T: Any>: ReadWriteProperty<Any?, T> {

    private var value: T? = null

    override fun getValue(thisRef: Any?, property: Property<*>): T {
        return value ?: throw IllegalStateException("Property ${property.name} should be" +
                " initialized before get.")
    }

    override fun setValue(thisRef: Any?, property: Property<*>, value: T) {
        this.value = value
    }
}
