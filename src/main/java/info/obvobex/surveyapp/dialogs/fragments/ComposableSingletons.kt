/*
 * Keeps composable lambdas as fields of one object, so each lambda is built once and the same
 * instance is reused rather than recreated on each composition. Two take a LazyItemScope receiver,
 * so they can only be emitted as items of a lazy list. The other two are plain composables.
 */
package info.obvobex.surveyapp.dialogs.fragments

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.db.Poi

/**
 * Holds composable lambdas used by the select POI dialog so they can be reused.
 */
internal object ComposableSingletons {
    val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.go_back))
    }
    val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }
    /**
     * Same 8 dp spacer as topSpacer, kept as a separate value.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }
    /**
     * A sample Poi with zeroed bounds and area and no group ids. The second PoiItem argument is
     * null, and the click does nothing.
     */
    val poiItemPreview: @Composable () -> Unit = {
        PoiItem(Poi(0, 0, "Poi name", -90.123, 14.123, localGroupId = null, serverGroupId = null, corners = "", area = 0.0, remoteId = null, southWestLatitude = 0.0, southWestLongitude = 0.0, northEastLatitude = 0.0, northEastLongitude = 0.0), null, onClick = { })
    }
}
