// Stands in for Anko's org.jetbrains.anko.support.v4 (anko-support-v4-commons, no longer served),
// here on androidx Fragment: sets a fragment's arguments from key/value pairs.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = AnkoInternals.bundleOf(params)
    return this
}
