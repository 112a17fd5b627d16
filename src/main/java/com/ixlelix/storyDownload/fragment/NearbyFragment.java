/*
 * Shows the nearby layout and sets the host's toolbar title when its view is created; the host
 * must be MainActivity, since any other activity fails the cast.
 */
package com.ixlelix.storyDownload.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlelix.storyDownload.MainActivity;
import com.ixlelix.storyDownload.R;

public class NearbyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.title_nearby));
        return inflater.inflate(R.layout.fragment_nearby, container, false);
    }
}
