/*
 * Carries one stored form response and makes it Parcelable by hand so it can be passed between
 * Android components. writeToParcel and createFromParcel must handle the fields in exactly the
 * same order and types. The nullable workId is sent as an int flag followed, only when present, by
 * its long value. The extension function at the end builds a model from a database entity.
 */
package info.obvobex.surveyapp.models

import android.os.Parcel
import android.os.Parcelable
import info.obvobex.surveyapp.db.FormResponseEntity

data class FormResponseModel(
        val dbId: Int,
        val formId: Long,
        val name: String,
        val client: String,
        val user: String,
        val timestamp: Long,
        val workId: Long?,
        val response: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(dbId)
        out.writeLong(formId)
        out.writeString(name)
        out.writeString(client)
        out.writeString(user)
        out.writeLong(timestamp)
        // A flag of 1 means a long follows and 0 means none does; createFromParcel reads the flag
        // before deciding whether to read the long.
        if (workId != null) {
            out.writeInt(1)
            out.writeLong(workId)
        } else {
            out.writeInt(0)
        }
        out.writeString(response)
    }

    companion object CREATOR : Parcelable.Creator<FormResponseModel> {

        override fun createFromParcel(parcel: Parcel): FormResponseModel {
            // The reads mirror writeToParcel one for one, and any string that reads back null
            // makes the !! throw instead of building a model.
            return FormResponseModel(
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    if (parcel.readInt() == 0) {
                        null
                    } else {
                        parcel.readLong()
                    },
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FormResponseModel?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * The entity's id becomes dbId, and every other field is passed through unchanged.
 */
fun FormResponseEntity.toFormResponseModel() = FormResponseModel(
        id, formId, name, client, user, timestamp, workId, response
)
