// Stands in for Anko's view helpers in org.jetbrains.anko (anko-commons and anko-sdk, no longer
// served): dip, find, horizontalPadding, verticalMargin, textColorResource.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

/**
 * Reading this throws UnsupportedOperationException here, where Anko throws its own AnkoException.
 */
var View.horizontalPadding: Int
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(value) {
        topMargin = value
        bottomMargin = value
    }

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(value) = setTextColor(context.getColor(value))
