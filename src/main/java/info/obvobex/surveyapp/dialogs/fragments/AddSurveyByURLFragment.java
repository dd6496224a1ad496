/*
 * A stateless fragment inflating the fragment_add_by_url layout, plus a nested callback type.
 */
package info.obvobex.surveyapp.dialogs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import info.obvobex.surveyapp.R;

public class AddSurveyByURLFragment extends Fragment {
    public static Fragment newInstance() {
        return new AddSurveyByURLFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_add_by_url, container, false);

    }

    /**
     * The method carries no arguments, so listeners learn only that something happened.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction();
    }
}
