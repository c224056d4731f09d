package by.syvavex.securesms.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.syvavex.securesms.R;

/**
 * Shows the about text of the first help slide, with its links followable. The slide's skip
 * button has no use here and is hidden.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_help_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.skipButton).setVisibility(View.GONE);

        TextView aboutText = (TextView) view.findViewById(R.id.textVAPC);
        aboutText.setText(Html.fromHtml(getString(R.string.about_help_text)));
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
