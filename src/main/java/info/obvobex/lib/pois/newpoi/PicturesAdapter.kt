/*
 * RecyclerView adapter that shows selected pictures as rounded, center-cropped thumbnails, each
 * with a remove button. setImages replaces the whole list after computing a DiffUtil diff against
 * the old one, so only the rows that changed are animated. The remove button reports the row's
 * current adapter position to the optional callback, which is responsible for updating the list
 * through setImages.
 */
package info.obvobex.lib.pois.newpoi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.utils.ImageUtils

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import org.jetbrains.anko.dip

internal class PicturesAdapter(private val pictureClickListener: ((index: Int) -> Unit)? = null) : RecyclerView.Adapter<PicturesAdapter.PictureViewHolder>() {

    private val pictureUris = mutableListOf<String>()

    fun setImages(uris: List<String>) {
        // Compare data sets
        val oldUris = pictureUris
        val callback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldUris.size

            override fun getNewListSize(): Int = uris.size

            // Identity and content are both plain URI string equality, so a changed URI shows up
            // as a removal plus an insertion rather than a change.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldUris[oldItemPosition] == uris[newItemPosition]

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldUris[oldItemPosition] == uris[newItemPosition]
        }
        // The diff has to be computed here, before the clear below, because oldUris is the same
        // list object as pictureUris and would be emptied.
        val diff = DiffUtil.calculateDiff(callback)

        // Update data set
        pictureUris.clear()
        pictureUris += uris

        // Update views
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = pictureUris.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureViewHolder =
        PictureViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.selected_picture_item, parent, false))

    override fun onBindViewHolder(holder: PictureViewHolder, position: Int) {
        // Load image
        val imageUri = pictureUris[position]

        // fit() waits until the ImageView is measured and scales the image to it, which centerCrop
        // requires. The corner radius is 8dp converted to pixels, with no margin.
        Picasso
            .get()
            .load(imageUri)
            .rotate(
                ImageUtils.getOrientationFromUri(
                    holder.itemView.context, imageUri
                )
            )
            .fit()
            .centerCrop()
            .transform(RoundedCornersTransformation(holder.itemView.context.dip(8), 0))
            .into(holder.image)

        // Set listener; read the position on click, since removals shift items without rebinding them
        holder.removeButton.setOnClickListener {
            // The position is NO_POSITION while layout changes are pending, and the click is
            // ignored in that case.
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                pictureClickListener?.invoke(currentPosition)
            }
        }
    }

    /**
     * Holds the thumbnail view and the remove button looked up once from the inflated item layout.
     */
    class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val removeButton: ImageView = itemView.findViewById(R.id.remove_button)
    }
}
