package info.obvobex.formslib.models

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.parcelize.Parcelize

/**
 * A form definition as the server sends it. Gson reads it by these field names, and the same
 * names go to the Flutter side.
 */
@Parcelize
data class FormDef(
    val id: Long,
    val title: String?,
    val questions: List<QuestionDef>
) : Parcelable {
    companion object {
        /**
         * Returns null for JSON that is not a form object.
         */
        @JvmStatic
        fun generateForm(json: String?): FormDef? = try {
            Gson().fromJson(json, FormDef::class.java)?.takeIf { it.questions != null }
        } catch (e: JsonParseException) {
            null
        }
    }
}
