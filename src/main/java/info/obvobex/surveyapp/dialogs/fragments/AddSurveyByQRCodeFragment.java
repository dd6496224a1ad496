/*
 * A fragment that only inflates the fragment_add_by_qr_code layout; it holds no state and reads no
 * arguments.
 */
package info.obvobex.surveyapp.dialogs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import info.obvobex.surveyapp.R;

public class AddSurveyByQRCodeFragment extends Fragment {

    public static Fragment newInstance() {
        return new AddSurveyByQRCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to container to the fragment manager.
        return  inflater.inflate(R.layout.fragment_add_by_qr_code, container, false);

    }
}
