/*
 * RecyclerView adapter that shows photo thumbnails, each with a remove button. setPhotos diffs the
 * old list against the new one, replaces the contents, and dispatches only the resulting changes.
 * Each bind loads the URI through Picasso, rotated by the angle ImageUtils reports and drawn with
 * rounded corners. Remove taps go to the optional listener along with the item's current position.
 */
package info.obvobex.formslib.wizard.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import info.obvobex.formslib.R
import info.obvobex.formslib.utils.ImageUtils

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import org.jetbrains.anko.dip

/**
 * With no listener, taps on the remove button do nothing.
 */
class PhotoAdapter(private val photoClickListener: PhotoClickListener? = null) :
    RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageView: ImageView = view.findViewById(R.id.image)
        val removeButton: ImageView = view.findViewById(R.id.remove_button)
    }

    interface PhotoClickListener {

        fun onRemoveClicked(photoInfo: PhotoInfo, position: Int)
    }

    /**
     * The adapter's own copy, refilled by setPhotos. Later changes to the caller's list object do
     * not alter it.
     */
    private val photoList: MutableList<PhotoInfo> = mutableListOf()

    fun setPhotos(newPhotoList: List<PhotoInfo>) {
        val callback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = photoList.size

            override fun getNewListSize(): Int = newPhotoList.size

            // Items are matched by uri, and their contents are compared with ==.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                photoList[oldItemPosition].uri == newPhotoList[newItemPosition].uri

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                photoList[oldItemPosition] == newPhotoList[newItemPosition]
        }
        // The diff is computed before clearing because the callback reads photoList as the old
        // list. Clearing first would make the old size zero.
        val result = DiffUtil.calculateDiff(callback)
        photoList.clear()
        photoList.addAll(newPhotoList)
        // Dispatched after the list is replaced so that the notifications match the new contents.
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {

        return LayoutInflater.from(parent.context).inflate(R.layout.photo_grid_item, parent, false)
            .let { PhotoViewHolder(it) }
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {

        // Converts 8 dp to pixels for the corner radius; the transformation margin is 0.
        val radius: Int = holder.itemView.context.dip(8)

        Picasso.get()
            .load(photoList[position].uri)
            .rotate(
                ImageUtils.getOrientation(
                    holder.itemView.context,
                    Uri.parse(photoList[position].uri)
                )
            )
            .fit()
            .centerCrop()
            .transform(RoundedCornersTransformation(radius, 0))
            .into(holder.imageView)

        with(holder.removeButton) {

            setOnClickListener {
                // Items are not rebound after removals, so read the current position
                val currentPosition = holder.adapterPosition
                // NO_POSITION is returned when the holder has been removed or its position is not
                // yet known after a change.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    photoClickListener?.onRemoveClicked(photoList[currentPosition], currentPosition)
                }
            }
        }
    }

    override fun getItemCount(): Int {

        return this.photoList.size
    }
}
