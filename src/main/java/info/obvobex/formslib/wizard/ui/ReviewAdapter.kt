/*
 * Each ReviewItem's question type is mapped to a view type, one shared row layout is inflated for
 * all types, and on bind only the widget that type uses is shown. setItems replaces the whole list
 * and redraws every row. Photo answers are parsed from JSON with a shared Gson into a nested
 * horizontal list.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.model.ReviewItem
import info.obvobex.formslib.wizard.ui.ReviewFragment.ViewType

import java.io.File

/**
 * Rows of the review page: each question's text and its answer, shown as text, photos, the
 * signature image or stars by question type. Tapping a row calls [onItemClick].
 */
class ReviewAdapter(
	private val context: Context,
	private val onItemClick: (ReviewItem) -> Unit
) : RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder>() {

	private val gson = Gson()
	private var items: List<ReviewItem> = emptyList()

	class ReviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val title: TextView = view.findViewById(R.id.review_item_title)
		val value: TextView = view.findViewById(R.id.review_item_value)
		val rating: RatingBar = view.findViewById(R.id.review_item_rating)
		val image: ImageView = view.findViewById(R.id.review_item_image)
		val photos: RecyclerView = view.findViewById(R.id.review_item_photos)
	}

	fun setItems(items: List<ReviewItem>) {
		this.items = items
		notifyDataSetChanged()
	}

	/**
	 * Any type not listed, including unknown ones, falls back to TEXT. The ordinal is returned, so
	 * ViewType's order must stay in step with the lookup in onBindViewHolder.
	 */
	override fun getItemViewType(position: Int) = when (items[position].type) {
		"takepicture" -> ViewType.IMAGE
		"signature" -> ViewType.SIGNATURE
		"rating" -> ViewType.RATING
		"vehicle_damage" -> ViewType.VEHICLE_DAMAGE
		else -> ViewType.TEXT
	}.ordinal

	/**
	 * All view types share one layout and viewType is ignored here, so onBindViewHolder must set
	 * every widget's state on each bind.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
		val view = LayoutInflater.from(context).inflate(R.layout.review_item, parent, false)
		return ReviewViewHolder(view)
	}

	override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
		val item = items[position]
		val display = item.displayValue ?: ""
		// Recovers the enum from the ordinal that getItemViewType returned.
		val viewType = ViewType.values()[getItemViewType(position)]

		holder.title.text = item.title
		// Every widget's visibility is set on each bind because a recycled holder may still show
		// another type's widget. Vehicle damage answers are shown as text.
		holder.value.visibility = if (viewType == ViewType.TEXT || viewType == ViewType.VEHICLE_DAMAGE) View.VISIBLE else View.GONE
		holder.value.text = display
		holder.rating.visibility = if (viewType == ViewType.RATING) View.VISIBLE else View.GONE
		holder.image.visibility = if (viewType == ViewType.SIGNATURE) View.VISIBLE else View.GONE
		holder.photos.visibility = if (viewType == ViewType.IMAGE) View.VISIBLE else View.GONE

		when (viewType) {
			// A non-numeric or empty answer shows zero stars. For example, "3.5" gives 3.5 and ""
			// gives 0.
			ViewType.RATING -> holder.rating.rating = display.toFloatOrNull() ?: 0f
			// The display value is a file path. An empty one clears the image instead of building
			// a Uri for an empty path.
			ViewType.SIGNATURE -> holder.image.setImageURI(if (display.isEmpty()) null else Uri.fromFile(File(display)))
			ViewType.IMAGE -> holder.photos.apply {
				layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
				// A new layout manager and photo adapter are built on every bind.
				adapter = ReviewPhotoAdapter(PhotoInfo.parseList(gson, display))
			}
			else -> {}
		}

		holder.itemView.setOnClickListener { onItemClick(item) }
	}

	override fun getItemCount() = items.size
}
