/*
 * The page's photos are kept in a list that is rebuilt from the stored response when the view is
 * created. After every add or remove, a copy goes to the adapter and writeResult stores the
 * response again. Camera capture first checks permissions through the host's handler and re-enters
 * takePhoto once they are granted. It then reserves a MediaStore entry, whose Uri survives
 * recreation through saved state. onActivityResult tells camera from gallery by request code and
 * deletes the reserved entry when a capture is cancelled.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.utils.FileUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The "takepicture" page: photos taken with the camera app or picked from the gallery. The
 * response value maps each photo's position to its PhotoInfo; the display text is the list of
 * photos, which the form result keeps as photosInfo.
 */
class TakePictureFragment : ImageFragment(), PhotoAdapter.PhotoClickListener {
    private val photos = mutableListOf<PhotoInfo>()
    private val adapter = PhotoAdapter(this)
    /**
     * Where the camera app is asked to write the photo being taken.
     */
    private var pendingPhotoUri: Uri? = null
    /**
     * Below Android Q the storage write permission is requested together with the camera.
     */
    private val cameraPermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        arrayOf(Manifest.permission.CAMERA)
    } else {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun getItemViewId() = R.layout.fragment_page_take_picture

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the pending Uri lets a camera result that arrives after the fragment is
        // recreated still find its MediaStore entry.
        pendingPhotoUri = savedInstanceState?.getParcelable(STATE_PHOTO_URI)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_PHOTO_URI, pendingPhotoUri)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        photos.clear()
        // The stored map is keyed by position, and sorting by key restores the list order. For
        // example, {1: b, 0: a} gives [a, b].
        responseValue?.let { photos.addAll(PhotoInfo.parseMap(gson, it).toSortedMap().values) }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.setPhotos(photos.toList())
        view.findViewById<Button>(R.id.btnCamera).setOnClickListener { takePhoto() }
        view.findViewById<Button>(R.id.btnGallery).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
        }
    }

    private fun takePhoto() {
        // Registering this page first lets the host route the permission result back to
        // onRequestPermission.
        permissionHandler.setRequestPermissionListener(this)
        // If any permission is missing, a request is made and takePhoto stops here. A grant later
        // re-enters takePhoto.
        if (!cameraPermissions.all { permissionHandler.hasPermission(it) }) {
            permissionHandler.requestPermission(cameraPermissions, REQUEST_CAMERA_PERMISSION)
            return
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Photo_$timeStamp.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        // The entry is created before the camera app is launched so the app knows where to write
        // the photo.
        pendingPhotoUri = requireContext().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri),
            REQUEST_CAMERA
        )
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a grant of every requested permission retries the capture. A denial does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            takePhoto()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val fromGallery = requestCode == REQUEST_GALLERY
        // An unknown request code, a gallery result without data, or a camera result without a
        // pending Uri returns here with nothing changed.
        val uri = when (requestCode) {
            // The pending Uri is consumed so that a later result cannot reuse it.
            REQUEST_CAMERA -> pendingPhotoUri.also { pendingPhotoUri = null }
            REQUEST_GALLERY -> data?.data
            else -> null
        } ?: return
        if (resultCode != Activity.RESULT_OK) {
            // The empty entry made for a photo that was not taken is dropped.
            if (!fromGallery) requireContext().contentResolver.delete(uri, null, null)
            return
        }
        // Gallery photos carry no capture time. Camera photos are stamped with the current time in
        // milliseconds.
        photos.add(
            PhotoInfo(
                uri.toString(), FileUtils.getPath(requireContext(), uri), fromGallery,
                if (fromGallery) null else System.currentTimeMillis()
            )
        )
        adapter.setPhotos(photos.toList())
        writeResult()
    }

    override fun onRemoveClicked(photoInfo: PhotoInfo, position: Int) {
        photos.remove(photoInfo)
        adapter.setPhotos(photos.toList())
        writeResult()
    }

    override fun writeResult() {
        // With no photos, both display and value are stored as empty strings.
        if (photos.isEmpty()) {
            setResponse("", "")
        } else {
            // The display is the photo list as JSON. The value maps each position to its photo, so
            // two photos give keys 0 and 1.
            setResponse(gson.toJson(photos), gson.toJson(photos.withIndex().associate { it.index to it.value }))
        }
    }

    companion object {
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_GALLERY = 2
        private const val REQUEST_CAMERA_PERMISSION = 3
        private const val STATE_PHOTO_URI = "photo_uri"

        fun create(question: QuestionDef): TakePictureFragment = forQuestion(TakePictureFragment(), question)
    }
}
