/*
 * Hosts the gallery screen. onCreate adds a PageBrowserFragment under the tag
 * "pagebrowserFragment" and puts it on the back stack. Each resume checks the connect-protocol
 * preference. For "CORESERVICE" the activity registers itself with the shared CoreDispatcher;
 * otherwise it builds a GalleryDispatcher that reports back to it. Both callback routes clear the
 * new-page flag and ask the tagged fragment to reload its files, and the core route also copies
 * the core-service download timestamp. Back navigation finishes the activity when only the first
 * fragment is on the back stack, instead of popping it and leaving the container empty.
 */
package com.velnedor.hiLearningMobile.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.coreUtil.CoreDispatcher;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;
import com.velnedor.hiLearningMobile.eventsubject.MqttEventSubject;
import com.velnedor.hiLearningMobile.util.PreferencesUtil;

public class GalleryActivity extends FragmentActivity implements View.OnClickListener, MqttEventSubject<String>, APIEventSubject<Integer> {
    private CoreDispatcher coreDispatcher = CoreDispatcher.getInstance();
    private GalleryDispatcher galleryDispatcher;

    /**
     * The callbacks look this up again by tag. After recreation, the fragment in the manager is
     * the restored one, not the instance made in onCreate.
     */
    private Fragment pagebrowserFragment;
    private ImageView backImageView;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        backImageView = findViewById(R.id.back_imageview);
        backImageView.setOnClickListener(this);

        pagebrowserFragment = new PageBrowserFragment();

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentLayout, pagebrowserFragment, "pagebrowserFragment")
                .addToBackStack(PageBrowserFragment.class.getSimpleName()).commit();
    }

    protected void onResume() {
        super.onResume();
        // getConnectProtocol must not return null here, or equals throws.
        if (PreferencesUtil.getInstance().getConnectProtocol().equals("CORESERVICE")) {
            coreDispatcher.registSubject(this);
        } else {
            // A new GalleryDispatcher is built on every resume and replaces the previous
            // reference.
            galleryDispatcher = new GalleryDispatcher(this);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {

        int count = getSupportFragmentManager().getBackStackEntryCount();
        // The page browser was added with addToBackStack, so a count of 1 means it is the only
        // fragment shown.
        if (count == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.back_imageview) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count == 1) {
                finish();
            } else {
                // onBackPressed repeats the count check, so this branch just pops the top
                // fragment.
                onBackPressed();
            }
        }
    }

    @Override
    public void onMqttDispatchSuccessful(String status) {
        // Only "DOWNLOAD_SUCCESS" is handled and other statuses are ignored. A null status would
        // throw in the switch.
        switch (status) {
            case "DOWNLOAD_SUCCESS":
                PreferencesUtil.getInstance().setDownloadFileTimeStamp(PreferencesUtil.getInstance().getDownloadFileTimeStamp_CoreService());
                PreferencesUtil.getInstance().setNewPageState(false);
                // findFragmentByTag returns null when no fragment with that tag is in the manager,
                // hence the check.
                pagebrowserFragment = (PageBrowserFragment) getSupportFragmentManager().findFragmentByTag("pagebrowserFragment");
                if (pagebrowserFragment != null) {
                    ((PageBrowserFragment) pagebrowserFragment).refreshList();
                }
                break;
        }
    }

    @Override
    public void onMqttDispatchError(Exception e) {

    }

    @Override
    public void onDispatchSuccessful(Integer status) {
        // The status is not checked. GalleryDispatcher only ever sends 51002, so any success
        // refreshes the list.
        PreferencesUtil.getInstance().setNewPageState(false);
        pagebrowserFragment = (PageBrowserFragment) getSupportFragmentManager().findFragmentByTag("pagebrowserFragment");
        if (pagebrowserFragment != null) {
            ((PageBrowserFragment) pagebrowserFragment).refreshList();
        }
    }

    @Override
    public void onDispatchError(Exception e) {

    }
}
