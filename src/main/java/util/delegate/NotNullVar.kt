package util.delegate

import kotlin.reflect.KProperty

/**
 * Reading before the first write throws IllegalStateException. T: Any keeps null out.
 */
internal class NotNullVar<T: Any>: ReadWriteProperty<Any?, T> {

    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value ?: throw IllegalStateException("Property ${property.name} should be" +
                " initialized before get.")
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
