// Stands in for Anko's org.jetbrains.anko.internals.AnkoInternals (anko-commons, no longer
// served): builds an Intent for a class with extras from key/value pairs.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        params.forEach { (key, value) ->
            when (value) {
                null -> intent.putExtra(key, null as Serializable?)
                is String -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
            }
        }
        return intent
    }

    // Fragment arguments from key/value pairs (support.v4.withArguments).
    @JvmStatic
    fun bundleOf(params: Array<out Pair<String, Any?>>): Bundle {
        val bundle = Bundle()
        params.forEach { (key, value) ->
            when (value) {
                null -> bundle.putSerializable(key, null)
                is String -> bundle.putString(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw IllegalArgumentException("Argument $key has wrong type ${value.javaClass.name}")
            }
        }
        return bundle
    }
}
