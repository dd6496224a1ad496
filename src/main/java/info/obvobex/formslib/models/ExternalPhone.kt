/*
 * Carries a labelled phone number through an Android Parcel; label and phone are written and read
 * back in the same order.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

data class ExternalPhone(val label: String, val phone:String): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeString(phone)
    }

    companion object CREATOR : Parcelable.Creator<ExternalPhone> {
        override fun createFromParcel(parcel: Parcel): ExternalPhone {
            // The non-null assertions throw if the parcel yields a null string at either position.
            return ExternalPhone(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ExternalPhone?> {
            return arrayOfNulls(size)
        }
    }
}
