/*
 * Takes a user id and opens the story viewer for it, showing an error dialog instead when the
 * field is blank; the toolbar title is set on the host, which must be MainActivity.
 */
package com.ixlelix.storyDownload.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixlelix.storyDownload.MainActivity;
import com.ixlelix.storyDownload.R;
import com.ixlelix.storyDownload.StoryViewerActivity;
import com.ixlelix.storyDownload.common.DialogUtils;

public class StoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story, container, false);
        final EditText userIdView = view.findViewById(R.id.user_id);

        view.findViewById(R.id.show_stories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an id of only spaces count as empty.
                String userId = userIdView.getText().toString().trim();

                // No activity starts in this case, as the tests check.
                if (userId.isEmpty()) {
                    DialogUtils.showDialog(getActivity(), getString(R.string.message_error), getString(R.string.message_empty_user_id),
                            getString(R.string.message_ok), null, null, null, SweetAlertDialog.ERROR_TYPE);
                } else {
                    Intent intent = new Intent(getActivity(), StoryViewerActivity.class);
                    // The tests start the viewer with this same key, so both sides must agree on
                    // it.
                    intent.putExtra("INTENT_STORY_USERID", userId);
                    startActivity(intent);
                }
            }
        });

        ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.title_stories));
        return view;
    }
}
