package app.property

/**
 * Declares no members; it only combines ReadOnlyProperty with Property.
 */
interface ReadWriteProperty<T, V>: ReadOnlyProperty<T, V>, Property<V>
