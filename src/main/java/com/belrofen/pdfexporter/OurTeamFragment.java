/*
 * Shows the team page with two buttons. One opens an Instagram page through ACTION_VIEW. The other
 * starts an email with a preset subject, or shows the address in a long toast when no app can send
 * it. getInstance creates one fragment lazily and returns it for the rest of the process.
 * onDestroyView then drops the view references so that this fragment does not keep an old view
 * tree alive.
 */
package com.belrofen.pdfexporter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

public class OurTeamFragment extends Fragment {
    /**
     * Filled on the first getInstance call and never reset here.
     */
    private static OurTeamFragment instance;
    private View rootView;
    private AppCompatButton instagramButton;
    private AppCompatButton emailButton;

    private void openInstagram(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.app")));
    }

    private void sendEmail(View view) {
        try {
            // ACTION_SENDTO with a mailto URI only matches apps that handle email addresses.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@mail.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Wake Up Developer (E2PDF), I have question for you");
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "You can drop us email at 'support@mail.example'", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the same object on every call; a fragment the system restores on its own is a
     * different object.
     */
    public static OurTeamFragment getInstance() {
        if (null == instance) {
            instance = new OurTeamFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view references set here are cleared again in onDestroyView.
        rootView = inflater.inflate(R.layout.our_team, container, false);

        if(null != getActivity()) {
            getActivity().setTitle(R.string.ourTeam);
        }

        instagramButton = rootView.findViewById(R.id.ourTeam_openE2PDFInstagramPage);
        emailButton = rootView.findViewById(R.id.ourTeam_sendEmail);

        instagramButton.setOnClickListener(view -> openInstagram(view));

        emailButton.setOnClickListener(view -> sendEmail(view));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getInstance keeps this fragment for the whole process, so it lets go of the views,
        // which hold the activity.
        rootView = null;
        instagramButton = null;
        emailButton = null;
    }
}
