/*
 * Shows a fixed list of photos, given at construction, as image cells. Each image is loaded by URI
 * with Picasso, rotated by the orientation ImageUtils reports for that URI, then fitted,
 * center-cropped and given rounded corners.
 */
package info.obvobex.formslib.wizard.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import info.obvobex.formslib.R
import info.obvobex.formslib.utils.ImageUtils

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import org.jetbrains.anko.dip

class ReviewPhotoAdapter(
	private val photoList: List<PhotoInfo>
) : RecyclerView.Adapter<ReviewPhotoAdapter.ImageViewHolder>() {

	class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val imageView: ImageView = view.findViewById(R.id.image)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.review_photo_item, parent, false)

		return ImageViewHolder(view)
	}

	override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
		// Converts an 8 dp corner radius to pixels for the screen density, for example 16 px at 2x
		// density; the second RoundedCornersTransformation argument is a zero margin.
		val radius = holder.itemView.context.dip(8)

		val uri = Uri.parse(photoList[position].uri)

		Picasso.get()
			.load(uri)
			.rotate(ImageUtils.getOrientation(holder.itemView.context, uri))
			.fit()
			.centerCrop()
			.transform(RoundedCornersTransformation(radius, 0))
			.into(holder.imageView)
	}

	override fun getItemCount() = photoList.size
}
