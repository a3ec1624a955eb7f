/*
 * Realm-stored movie search result: id, both titles, image and category id.
 */
package uz.allplay.base.api.model

import io.realm.RealmObject

open class SearchedMovie() : RealmObject() {
    var id: Int = 0

    var title: String? = null
    var titleOrig: String? = null
    var image: String? = null
    var categoryId: Int = 0
}
