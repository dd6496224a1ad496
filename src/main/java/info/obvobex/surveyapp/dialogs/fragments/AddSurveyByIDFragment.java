/*
 * A fragment that only inflates the fragment_add_by_id layout, obtained through a static factory.
 */
package info.obvobex.surveyapp.dialogs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import info.obvobex.surveyapp.R;

public class AddSurveyByIDFragment extends Fragment {
    public static Fragment newInstance() {
        return new AddSurveyByIDFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False keeps the view detached here; the fragment manager adds it to container itself.
        return inflater.inflate(R.layout.fragment_add_by_id, container, false);
    }
}
