/*
 * Shows whether premium is on and lets the user buy it through the host activity's billing
 * processor. The host must be MainActivity, whose purchase handling stores the premium flag read
 * here.
 */
package com.ixlelix.storyDownload.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlelix.storyDownload.MainActivity;
import com.ixlelix.storyDownload.R;

public class RemoveAdsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remove_ads, container, false);
        final MainActivity activity = (MainActivity) getActivity();

        // Read once when the view is built, with false when never stored, so a purchase does not
        // change the shown status until the view is made again.
        boolean isPremium = activity.getSharedPreferences("PREFERENCES_PREMIUM", 0).getBoolean("PREF_IS_PREMIUM", false);
        ((TextView) view.findViewById(R.id.premium_status)).setText(isPremium ? R.string.premium_on : R.string.premium_off);

        view.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getBillingProcessor().purchase(activity, "story_download_without_ad");
            }
        });

        activity.setToolbarTitle(getString(R.string.title_remove_ads));
        return view;
    }
}
