/*
 * Holds paging counters that survive Android parcelling; the with-methods change this object and
 * return it, so calls can be chained.
 */
package app.state

import android.os.Parcel
import android.os.Parcelable

class Paging() : Parcelable {
    var limit: Int = 0
        private set
    private var total: Int = 0
    private var pages: Int = 0

    var offset: Int = 0
        private set

    /**
     * Reads in the same order writeToParcel writes (offset, limit, total, pages); changing the
     * order on either side would swap the values.
     */
    constructor(parcel: Parcel) : this() {
        offset = parcel.readInt()
        limit = parcel.readInt()
        total = parcel.readInt()
        pages = parcel.readInt()
    }

    /**
     * Changes this instance instead of copying it, so every holder of the reference sees the new
     * limit.
     */
    fun withLimit(limit: Int): Paging {
        this.limit = limit
        return this
    }

    fun withTotal(total: Int): Paging {
        this.total = total
        return this
    }

    fun withPages(pages: Int): Paging {
        this.pages = pages
        return this
    }

    fun withOffset(offset: Int): Paging {
        this.offset = offset
        return this
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(offset)
        parcel.writeInt(limit)
        parcel.writeInt(total)
        parcel.writeInt(pages)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android can find it when it rebuilds a Paging from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Paging> {
        override fun createFromParcel(parcel: Parcel): Paging {
            return Paging(parcel)
        }

        override fun newArray(size: Int): Array<Paging?> {
            return arrayOfNulls(size)
        }
    }
}
