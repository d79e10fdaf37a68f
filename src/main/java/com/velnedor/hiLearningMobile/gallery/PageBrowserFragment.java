/*
 * Shows the .jpg and .png files in a fixed page-push directory as a three-column grid, newest
 * first. onActivityCreated builds the RecyclerView and a GalleryAdapter from loadImageFromDir.
 * refreshList repeats the scan and swaps in a new adapter when the activity reports new content.
 * When the adapter reports a tapped path through onCallback, a PictureViewFragment for that path
 * replaces this fragment in the same container, with flip animations, and goes on the back stack.
 */
package com.velnedor.hiLearningMobile.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnedor.hiLearningMobile.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PageBrowserFragment extends Fragment implements GalleryAdapter.AdapterCallback {
    private View rootView;
    private List<File> fileList = new ArrayList<>();

    private RecyclerView recyclerView;
    private GalleryAdapter galleryAdapter;

    private Fragment pictureViewFragment;


    public PageBrowserFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached. When the fragment returns from the back stack, the existing
        // view is reused instead of inflated again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pagebrowser, container, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null || getActivity() == null) {
            return;
        }
        recyclerView = getView().findViewById(R.id.gallery_recycleview);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);


        // The field is replaced with the new list object that the adapter receives.
        fileList = loadImageFromDir();

        galleryAdapter = new GalleryAdapter(getActivity().getApplicationContext(), fileList, this);
        recyclerView.setAdapter(galleryAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Returns an empty list when the directory is missing or cannot be listed, because listFiles
     * then returns null.
     */
    private List<File> loadImageFromDir() {
        List<File> fileList = new ArrayList<>();
        FilenameFilter filter = new FilenameFilter() {
            private String[] extensions = {".jpg", ".png"};

            @Override
            public boolean accept(File dir, String s) {
                for (int i = 0; i < extensions.length; i++) {
                    // The test is contains and is case-sensitive. "a.jpg.txt" is accepted, while
                    // "A.JPG" is rejected.
                    if (s.contains(extensions[i])) {
                        return true;
                    }
                }
                return false;
            }
        };

        File pagePushDir = new File("/sdcard/HiLearningMobile/pagepush/");
        File[] fileArr = pagePushDir.listFiles(filter);
        if (fileArr != null) {
            // newest first
            Arrays.sort(fileArr, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Example: f1 modified at 2000 ms and f2 at 1000 ms gives diff 1000. That
                    // returns -1, so f1 sorts first.
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }

                public boolean equals(Object obj) {
                    return true;
                }
            });
            fileList = new ArrayList<>(Arrays.asList(fileArr));
        }
        return fileList;
    }

    @Override
    public void onCallback(String path) {
        pictureViewFragment = new PictureViewFragment();

        // The fragment manager is null once the fragment is detached, and then a tap does nothing.
        if (getFragmentManager() != null) {
            Bundle args = new Bundle();
            args.putString(PictureViewFragment.EXTRA_PHOTO, path);
            pictureViewFragment.setArguments(args);

            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.card_flip_left_in, R.anim.card_flip_left_out,
                            R.anim.card_flip_right_in, R.anim.card_flip_right_out)
                    .replace(R.id.fragmentLayout, pictureViewFragment, "pictureViewFragment")
                    .addToBackStack(PictureViewFragment.class.getSimpleName()).commit();
        }

    }

    /**
     * Must run while attached and after onActivityCreated, because getActivity() and recyclerView
     * are used without checks.
     */
    public void refreshList() {
        fileList = loadImageFromDir();
        galleryAdapter = new GalleryAdapter(getActivity().getApplicationContext(), fileList, this);
        recyclerView.setAdapter(galleryAdapter);
    }

}
