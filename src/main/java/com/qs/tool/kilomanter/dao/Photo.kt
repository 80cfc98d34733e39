/*
 * Carries one scan's pictures and details between screens as a Parcelable; writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.qs.tool.kilomanter.dao

import android.os.Parcel
import android.os.Parcelable

/** The pictures of one scan as handed from screen to screen ("photos" extra). */
class Photo(
    var paths: MutableList<String>?,
    var type: String?,
    var title: String?,
    var cardType: String?,
    var level: Int,
    var creatTime: Long
) : Parcelable {
    /**
     * Not in the constructor, so it is written last and read back after construction inside apply.
     */
    var qrtext: String? = null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(paths)
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(cardType)
        dest.writeInt(level)
        dest.writeLong(creatTime)
        dest.writeString(qrtext)
    }

    override fun describeContents() = 0

    /**
     * Reads in write order: paths, type, title, cardType, level, creatTime, then qrtext; a
     * mismatch would shift every later value.
     */
    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(source: Parcel) = Photo(
            source.createStringArrayList(), source.readString(), source.readString(), source.readString(),
            source.readInt(), source.readLong()
        ).apply { qrtext = source.readString() }

        override fun newArray(size: Int) = arrayOfNulls<Photo>(size)
    }
}
