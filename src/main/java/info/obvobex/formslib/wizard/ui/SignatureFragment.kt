/*
 * Shows a question's text above a drawing surface and, after the user stops drawing, saves the
 * signature into the device's shared image collection as the question's response. When a stroke
 * ends, storage permission is requested if needed and then a delayed runnable is posted. Starting
 * a new stroke removes that runnable, so only a half-second pause leads to a save. The save runs
 * in a coroutine scope tied to one Job: it deletes the previous image, inserts the new one, and
 * writes the uri and path as a one-element JSON array. When an earlier response exists, its image
 * is loaded back and drawing stays locked until Clear is pressed.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.JsonParseException

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.signatureView.SignatureView
import info.obvobex.formslib.utils.FileUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignatureFragment : ImageFragment() {
    /**
     * Set in onInitialised from the host activity. The view's callbacks forward to it, so it must
     * be set before any stroke.
     */
    private lateinit var mSignatureCallbacks: SignatureCallbacks
    /**
     * Uri of the image that holds the current signature. It is deleted before each new save and on
     * Clear, so at most one file is kept.
     */
    private var mCurrentPhotoUri: Uri? = null
    /**
     * From Android Q on, only read access is requested; earlier versions also ask for write access
     * to external storage.
     */
    private val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    } else {
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Parent of every save coroutine. Clear cancels its children, and onDestroy cancels the Job
     * itself, after which this scope starts nothing new.
     */
    private val storeImageTask = Job()
    private val storeImageScope = CoroutineScope(Dispatchers.Main + storeImageTask)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted when a stroke ends, and removed when a new stroke starts, when Clear is pressed, or
     * when the view is destroyed.
     */
    private val storeImageRunnable: Runnable = Runnable {
        showClearButton()
        storeImage()
    }

    /**
     * activity.let runs even when activity is null, and null fails the type check, so both a null
     * activity and a wrong type end in the exception.
     */
    override fun onInitialised() {
        this.activity.let {
            if (it is SignatureCallbacks) {
                mSignatureCallbacks = it
            } else {
                throw ClassCastException("Activity must implement SignatureCallbacks")
            }
        }
    }

    override fun getItemViewId(): Int {
        return R.layout.fragment_signature
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(android.R.id.title).apply {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }
        requireView().findViewById<FrameLayout>(R.id.signatureLayout).apply {
            // Clears the drawing whenever the frame grows, for example when its height goes from
            // 300 to 400 pixels. Once isCompleted() is true, the listener removes itself so that
            // later layouts leave the signature alone.
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
                    oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    val previousHeight = oldBottom - oldTop
                    val previousWidth = oldRight - oldLeft
                    if (isCompleted()) {
                        requireView().findViewById<FrameLayout>(R.id.signatureLayout)
                            .removeOnLayoutChangeListener(this)
                    } else if (previousHeight < v!!.height || previousWidth < v.width) {
                        requireView().findViewById<SignatureView>(R.id.signatureView).clearCanvas()
                    }
                }
            })
        }
        requireView().findViewById<SignatureView>(R.id.signatureView).setSignatureCallbacks(
            object : SignatureCallbacks {
                override fun onSignatureStarted() {
                    mSignatureCallbacks.onSignatureStarted()
                    // A new stroke within the delay cancels the pending save, so quick successive
                    // strokes lead to a single save.
                    handler.removeCallbacks(storeImageRunnable)
                }

                override fun onSignatureFinished() {
                    mSignatureCallbacks.onSignatureFinished()
                    tryToStoreSignatureImage()
                }
            }
        )
        // A stored response is reloaded by decoding its image and copying it into a mutable
        // ARGB_8888 bitmap the view can draw on. Drawing is then turned off until Clear.
        getResponseUri()?.let { uri ->
            mCurrentPhotoUri = uri
            requireContext().contentResolver.let { resolver ->
                MediaStore.Images.Media.getBitmap(resolver, uri)
                    .copy(Bitmap.Config.ARGB_8888, true).let {
                        requireView().findViewById<SignatureView>(R.id.signatureView)
                            .setBitmap(it)
                    }
                requireView().findViewById<SignatureView>(R.id.signatureView)
                    .setEnableSignature(false)
                showClearButton()
            }
        }
        requireView().findViewById<Button>(R.id.btnClear).setOnClickListener {
            // A save still waiting or running is dropped, so it cannot bring the cleared
            // signature back.
            handler.removeCallbacks(storeImageRunnable)
            storeImageTask.cancelChildren()
            requireView().findViewById<SignatureView>(R.id.signatureView).clearCanvas()
            requireView().findViewById<SignatureView>(R.id.signatureView).setEnableSignature(true)
            // The cleared signature's image is deleted and the response becomes an empty string.
            mCurrentPhotoUri?.let { deleteFile(it) }
            mCurrentPhotoUri = null
            setResponse("")
            requireView().findViewById<Button>(R.id.btnClear).visibility = View.INVISIBLE
        }
    }

    /**
     * Null or empty responses give null. Otherwise three forms are tried in turn: a JSON array of
     * ImageProps (the first element's uri, as writeResult writes it), then a single ImageProps
     * object, then a plain file path.
     */
    private fun getResponseUri(): Uri? {
        return responseValue?.takeIf { it.isNotEmpty() }?.let {
            try {
                // A parse error in the array form falls through to the single-object form.
                return Uri.parse(ImageProps.parseArray(gson, it).first().uri)
            } catch (_: JsonParseException) {
            }
            return ImageProps.parse(gson, it)?.let { props -> Uri.parse(props.uri) } ?: Uri.fromFile(
                File(it)
            )
        }
    }

    private fun showClearButton() {
        requireView().findViewById<Button>(R.id.btnClear).visibility = View.VISIBLE
    }

    private fun storeImage() {
        storeImageScope.launch {
            // The bitmap is read from the view on Main; deleting and inserting run on IO, and the
            // new uri and writeResult are set afterwards, back on Main.
            val bitmap =
                requireView().findViewById<SignatureView>(R.id.signatureView).getSignatureBitmap()
            mCurrentPhotoUri = withContext(Dispatchers.IO) {
                mCurrentPhotoUri?.let { deleteFile(it) } // There should only be one signature file.
                storeImage(bitmap)
            }
            // writeResult runs only after the IO block has returned, so it sees the new uri.
            writeResult()
        }
    }

    /**
     * Sends the file path together with a one-element JSON array of ImageProps, which is the form
     * getResponseUri reads back. Nothing is written when there is no uri or FileUtils finds no
     * path.
     */
    override fun writeResult() {
        mCurrentPhotoUri?.let { uri ->
            val path = FileUtils.getPath(requireContext(), uri)
            path?.let {
                val props = ImageProps(uri.toString(), it)
                setResponse(path, "[${props.toJson()}]")
            }
        }
    }

    private fun tryToStoreSignatureImage() {
        // The fragment re-registers as the listener on every call, so the permission result comes
        // back to onRequestPermission.
        permissionHandler.setRequestPermissionListener(this)
        if (hasPermissions()) {
            scheduleStoreImage()
        } else {
            permissionHandler.requestPermission(permissions, REQUEST_WRITE_STORAGE)
        }
    }

    /**
     * Schedule a runnable to process and store the image after a short delay.
     */
    private fun scheduleStoreImage() {
        // Saving waits 500 ms of quiet after the last stroke.
        handler.postDelayed(storeImageRunnable, 500)
    }

    override fun onDestroyView() {
        // A save still waiting for its delay would read this view, so it goes with it.
        handler.removeCallbacks(storeImageRunnable)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This cancels the Job itself, not only its children, so no save can start after the
        // fragment is gone.
        storeImageTask.cancel()
        super.onDestroy()
    }

    private fun hasPermissions(): Boolean {
        for (permission in permissions) {
            if (!permissionHandler.hasPermission(permission)) {
                return false
            }
        }
        return true
    }


    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first grant result is checked. On a grant, tryToStoreSignatureImage checks
            // all permissions again and asks once more if any is still missing.
            REQUEST_WRITE_STORAGE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tryToStoreSignatureImage()
            }
        }
    }

    /**
     * Errors from the content resolver are printed and then dropped, so a failed delete does not
     * stop a save or Clear.
     */
    fun deleteFile(uri: Uri) {
        try {
            requireContext().contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Makes sure the DCIM/Camera and Pictures folders exist on external storage, then inserts the
     * bitmap into MediaStore titled "Signature_" followed by the time in yyyyMMdd_HHmmss form.
     */
    fun storeImage(inImage: Bitmap): Uri { // For Image Naming
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        // create bytes using `ByteArrayOutputStream` and `Bitmap.compress`
        val mByteArrayOutputStream = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, mByteArrayOutputStream)
        Environment.getExternalStorageDirectory()?.let { directory ->
            File(directory, "DCIM/Camera").let { picturesDirectory ->
                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs()
                }
            }
            File(directory, "Pictures").let { picturesDirectory ->
                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs()
                }
            }
        }
        // insertImage returns the new content uri as a string, which is parsed into the Uri the
        // caller keeps.
        return Uri.parse(
            MediaStore.Images.Media.insertImage(
                requireContext().contentResolver, inImage, "Signature_$timeStamp", null
            ))
    }

    companion object {
        /**
         * Request code that onRequestPermission matches against.
         */
        private const val REQUEST_WRITE_STORAGE = 4

        /**
         * Builds the page from a question definition or from a key, passing a new fragment to
         * forQuestion or withKey.
         */
        fun create(question: QuestionDef): SignatureFragment {
            return forQuestion(SignatureFragment(), question)
        }

        fun create(key: String): SignatureFragment {
            return withKey(SignatureFragment(), key)
        }
    }
}
