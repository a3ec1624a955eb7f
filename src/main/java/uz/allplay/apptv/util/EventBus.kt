package uz.allplay.apptv.util

/**
 * One shared subject for the whole process, with no replay, so observers get only events posted
 * after they subscribe.
 */
object EventBus {
    private val publisher = io.reactivex.subjects.PublishSubject.create<Any>()

    /**
     * ofType passes only instances of eventType, subclasses included.
     */
    fun <T> observe(eventType: Class<T>): io.reactivex.Observable<T> {
        return publisher.ofType(eventType)
    }

    fun post(event: Any) {
        publisher.onNext(event)
    }

    /** observe under the name some callers use. */
    fun <T> listen(eventType: Class<T>) = observe(eventType)

    /** post under the name some callers use. */
    fun publish(event: Any) = post(event)

}
