/*
 * Hosts the tabbed main screen. A bottom bar swaps one of three fragments into the main container,
 * and the toolbar, which has a custom title view, can switch into a back-arrow mode for nested
 * screens. Back presses and the exit menu item pop the fragment back stack, or ask for
 * confirmation before logging out when the stack is empty. A BillingProcessor created in onCreate
 * gets activity results and is released in onDestroy. Once billing is ready, and after a purchase,
 * the ad-free product's purchase time decides the premium flag stored in shared preferences.
 */
package com.ixlelix.storyDownload;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ixlelix.storyDownload.common.DialogUtils;
import com.ixlelix.storyDownload.fragment.NearbyFragment;
import com.ixlelix.storyDownload.fragment.RemoveAdsFragment;
import com.ixlelix.storyDownload.fragment.StoryFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends BaseActivity implements BillingProcessor.IBillingHandler, OnTabSelectListener {
    private Toolbar toolbar;
    private BottomBar bottomBar;
    /**
     * Created in onCreate with this activity as its handler. Fragments reach it through
     * getBillingProcessor, and onDestroy releases it.
     */
    private BillingProcessor billingProcessor;
    private boolean isPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // bottomBar must be found before initToolbar runs, because initToolbar calls
        // setBackNavigationEnabled, which changes the bottom bar's visibility.
        bottomBar = findViewById(R.id.bottomBar);
        billingProcessor = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", this);
        bottomBar.setOnTabSelectListener(this);

        initToolbar();

        // When the activity is recreated, the fragment manager restores the fragment already in
        // the container, so a new StoryFragment is shown only on first creation.
        if (savedInstanceState == null) {
            showFragment(new StoryFragment());
        }
    }

    /**
     * Gives fragments the processor created in onCreate, so it is set only from onCreate onward.
     */
    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    /**
     * Writes into the custom title TextView inside the toolbar. The toolbar field is assigned in
     * initToolbar, so this works only after onCreate.
     */
    public void setToolbarTitle(String title) {
        TextView txtTitle = toolbar.findViewById(R.id.toolbar_title);
        txtTitle.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the exit item is acted on, yet every item, handled or not, is reported as consumed
        // by returning true.
        if (item.getItemId() == R.id.exit) {
            DialogUtils.showDialog(this, getString(R.string.message_info), getString(R.string.message_logout),
                    getString(R.string.message_yes), getString(R.string.message_no), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // Confirming logs out through DialogUtils; the negative button only
                            // dismisses the dialog.
                            DialogUtils.logout(MainActivity.this);
                        }
                    }, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, SweetAlertDialog.WARNING_TYPE);

        }

        return true;
    }

    /**
     * Replaces whatever is in the main container without adding to the back stack, so back presses
     * never pop tab fragments. The keyboard is hidden first so it does not stay over the new
     * fragment. commitAllowingStateLoss lets the swap run even after state has been saved, and in
     * that case the change may not be restored.
     */
    private void showFragment(Fragment fragment) {
        DialogUtils.hideKeyboard(this);

        getFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, fragment, "fragment")
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss();
    }

    /**
     * Both the toolbar title and the support action bar title are cleared, so only the custom
     * title view shows text.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        // Starts in top-level mode, with the bottom bar visible and no navigation icon.
        setBackNavigationEnabled(false);
    }

    /**
     * In nested mode the bottom bar is hidden and a back arrow is shown that delegates to
     * onBackPressed. In top-level mode the bottom bar is shown and the icon is removed.
     */
    public void setBackNavigationEnabled(boolean enabled) {
        if (enabled) {
            bottomBar.setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onBackPressed();
                }
            });
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();

        // Screens pushed onto the back stack are popped one at a time. Only at the top level does
        // back open the logout confirmation, which is the same dialog the exit menu item shows.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            DialogUtils.showDialog(this, getString(R.string.message_info), getString(R.string.message_logout),
                    getString(R.string.message_yes), getString(R.string.message_no), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            DialogUtils.logout(MainActivity.this);
                        }
                    }, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    }, SweetAlertDialog.WARNING_TYPE);
        }
    }

    @Override
    public void onTabSelected(int tabId) {
        // Each tab first clears the whole back stack, so nested screens from the previous tab
        // cannot be popped back into view over the new one.
        switch (tabId) {
            case R.id.tab_favorites:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(new StoryFragment());
                break;
            case R.id.tab_friends:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(new RemoveAdsFragment());
                break;
            case R.id.tab_nearby:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(new NearbyFragment());
                break;
        }
    }

    @Override
    public void onProductPurchased(String s, TransactionDetails purchaseInfo) {
        // Only the ad-free product updates the premium flag; other product ids are ignored.
        if (s.equals("story_download_without_ad")) {
            // Starting at the epoch means a missing transaction always gives an expiry before now,
            // so the flag is written as false.
            Date expiryDate = new Date(0);
            Date now = Calendar.getInstance().getTime();

            if (purchaseInfo != null) {
                Date purchaseDate = purchaseInfo.purchaseInfo.purchaseData.purchaseTime;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(purchaseDate);
                // Example: a purchase 10 days before now expires 20 days ahead and sets the flag
                // true. A purchase 31 days back expired a day ago and sets it false.
                calendar.add(Calendar.DATE, 30);
                expiryDate = calendar.getTime();
            }


            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_PREMIUM", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (expiryDate.after(now)) {
                editor.putBoolean("PREF_IS_PREMIUM", true).apply();
            } else {
                editor.putBoolean("PREF_IS_PREMIUM", false).apply();
            }

            editor.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees every result first; only results it does not handle reach the
        // default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy; the null check covers a processor that was never
        // created.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * Runs once the billing service is ready. It recomputes the premium flag from the stored
     * purchase of the ad-free product, using the same 30-day rule and epoch default as
     * onProductPurchased, so every onCreate refreshes the flag even without a new purchase.
     */
    @Override
    public void onBillingInitialized() {
        isPremium = true;

        Date expiryDate = new Date(0);
        Date now = Calendar.getInstance().getTime();

        // Premium stays valid for 30 days after the stored purchase time.
        TransactionDetails purchaseInfo = billingProcessor.getPurchaseTransactionDetails("story_download_without_ad");
        if (purchaseInfo != null) {
            Date purchaseDate = purchaseInfo.purchaseInfo.purchaseData.purchaseTime;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(purchaseDate);
            calendar.add(Calendar.DATE, 30);
            expiryDate = calendar.getTime();
        }


        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_PREMIUM", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (expiryDate.after(now)) {
            editor.putBoolean("PREF_IS_PREMIUM", true).apply();
        } else {
            editor.putBoolean("PREF_IS_PREMIUM", false).apply();
        }

        editor.commit();
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

}
