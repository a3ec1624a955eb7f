package util.delegate

import kotlin.reflect.KProperty

/**
 * T is contravariant, so a delegate for Any? serves any owner.
 */
interface ReadWriteProperty<in T, V> {

    operator fun getValue(thisRef: T, property: KProperty<*>): V

    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
