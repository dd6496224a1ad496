/*
 * Lists the saved form responses of the signed-in user and the picture response locators, and lets
 * the user start an upload of pending items. The lists are reloaded on resume, on swipe-to-refresh
 * and whenever a broadcast arrives for a sent form or picture. Both queries run on the IO
 * dispatcher; the adapter then gets both lists, and the host activity gets their combined count
 * through updateSize. The host must implement OnListFragmentInteractionListener or onAttach
 * throws. The fragment must be built through newInstance, because onCreate reads its title
 * argument with requireArguments.
 */
package info.obvobex.surveyapp.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DB
import info.obvobex.surveyapp.services.FormsUploadService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [CompletedSurveysFragment.OnListFragmentInteractionListener] interface.
 */
class CompletedSurveysFragment : Fragment() , CompletedSurveyAdapter.InteractionListener{

    /**
     * Assigned in onViewCreated, which runs before onResume first calls refreshResponses.
     */
    private lateinit var adapter: CompletedSurveyAdapter
    private var mListener: OnListFragmentInteractionListener? = null

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused trigger no
     * reload.
     */
    private val formEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshResponses()
        }
    }
    var title: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = requireArguments().getString(TITLE)
    }

    override fun onResume() {
        super.onResume()
        refreshResponses()
        // One receiver is registered for two actions, and the single unregisterReceiver call in
        // onPause removes both registrations.
        requireActivity().registerReceiver(formEventReceiver , IntentFilter("action_form_sent"))
        requireActivity().registerReceiver(formEventReceiver, IntentFilter("action_form_picture_sent"))

    }

    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(formEventReceiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_completed_survey_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = CompletedSurveyAdapter(requireContext() , this@CompletedSurveysFragment)
        val list_view = requireView().findViewById<RecyclerView>(R.id.list)
        list_view.adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshResponses()
            // The spinner is cleared right away, before the coroutine started by refreshResponses
            // has finished loading.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor(requireContext() , R.color.secondaryColor))
        setUpObservers()
    }

    private fun setUpObservers(){
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed; the send control
        // is disabled while the upload service reports that it is running.
        FormsUploadService.running.observe(viewLifecycleOwner){
            isRunning ->
            adapter.setSendEnabled(!isRunning)
        }
    }

    private fun refreshResponses() {
        val app = (requireContext().applicationContext as SurveyApp)
        val client = app.client
        val user = app.user
        // The lists reload only when client, user and password are all set; otherwise the adapter
        // keeps what it had.
        if ( (client != null) && (user != null) && (app.password != null) ) {
            // The two queries run one after the other on IO, and the adapter is updated back on
            // the main thread; lifecycleScope cancels the work when the fragment is destroyed.
            lifecycleScope.launch {
                val data = withContext(Dispatchers.IO) {
                    AppDb.getInstance(app).formResponseDao().allFromUser(client, user)
                }
                val pictureResponseLocators = withContext(
                    Dispatchers.IO
                ){
                    DB.getInstance(app).allPictureResponseLocators()
                }
                adapter.setItems(data , pictureResponseLocators)
                // The reported size counts both kinds of item; for example, 3 responses and 2
                // picture locators give 5.
                mListener?.updateSize(data.size + pictureResponseLocators.size)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnNewSurveyInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        /**
         * Receives the total number of listed responses plus picture locators after each reload.
         */
        fun updateSize(size: Int)
    }

    companion object {
        private const val TITLE = "title"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param pageTitle The pageTitle.
         * @return A new instance of fragment CompletedSurveysFragment.
         */
        @JvmStatic
        fun newInstance(pageTitle: String?): CompletedSurveysFragment {
            val fragment = CompletedSurveysFragment()
            val args = Bundle()
            args.putString(TITLE, pageTitle)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onSendAllPendingClicked() {
        val app = (requireContext().applicationContext as SurveyApp)
        val client = app.client
        val user = app.user
        // Unlike refreshResponses, a password is not required here; only client and user must be
        // set before the upload service starts.
        if ( (client != null) && (user != null) ) {
            FormsUploadService.exec(app)
        }
    }
}
