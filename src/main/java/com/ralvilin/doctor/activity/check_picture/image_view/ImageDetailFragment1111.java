/*
 * Shows one image as a pager page, with a zoomable PhotoView and a box that adds or removes the
 * image's path in the shared static list ImageAdapter2.selectedPaths. newInstance stores the path
 * under "url" and onCreate reads it back. onCreateView builds the page and paints the box from the
 * current selection. onActivityCreated then loads the image through AsyncImageLoader once
 * photoView exists. The box shows the path's 1-based position in the list, so the order of taps
 * decides the numbers. Saving state removes the fragment from its manager.
 */
package com.ralvilin.doctor.activity.check_picture.image_view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.imageloader.ImageAdapter2;

public class ImageDetailFragment1111 extends Fragment {

    private PhotoView photoView;
    TextView indexView;
    private LinearLayout boxLayout;
    String imageUrl;

    public static ImageDetailFragment1111 newInstance(String url) {
        final ImageDetailFragment1111 f = new ImageDetailFragment1111();

        final Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    /**
     * This runs only from onActivityCreated, which comes after onCreateView has set photoView. A
     * null path skips loading.
     */
    private void loadImage(){
        if (imageUrl != null) {
            AsyncImageLoader.getInstance().displayImage(imageUrl, photoView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is stored as given, so it is added to and looked up in selectedPaths in that
        // form. newInstance always sets "url".
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.check_image_detail_fragment, container, false);
        photoView = (PhotoView) v.findViewById(R.id.image);

        photoView.enable();

        indexView = (TextView) v.findViewById(R.id.txtBox);
        boxLayout = (LinearLayout) v.findViewById(R.id.llBox);
        boxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // There are three cases: a selected path is removed and its number cleared; an
                // unselected path is appended while there is room; at the limit, a toast names the
                // limit. For example, with maxSelectCount 9 and 3 paths selected, a tap on an
                // unselected image appends it at index 3 and the box shows "4".
                if(ImageAdapter2.selectedPaths.contains(imageUrl)) {
                    ImageAdapter2.selectedPaths.remove(imageUrl);
                    indexView.setBackgroundResource(R.drawable.border_1_ffffff_rect_shape_00000000);
                    indexView.setText("");
                } else if(ImageAdapter2.selectedPaths.size() < ImageAdapter2.maxSelectCount) {
                    ImageAdapter2.selectedPaths.add(imageUrl);
                    indexView.setBackgroundResource(R.drawable.border_1_53affe_rect_shape_53affe);
                    indexView.setText(ImageAdapter2.selectedPaths.indexOf(imageUrl) + 1 + "");
                } else if(ImageAdapter2.selectedPaths.size() == ImageAdapter2.maxSelectCount) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.tips_limit_check_count),
                            ImageAdapter2.maxSelectCount), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // A newly created view reflects a selection made earlier or on another page. Unselected
        // images keep the layout's default box.
        if(ImageAdapter2.selectedPaths.contains(imageUrl)) {
            indexView.setBackgroundResource(R.drawable.border_1_53affe_rect_shape_53affe);
            indexView.setText((ImageAdapter2.selectedPaths.indexOf(imageUrl) + 1) + "");
        }

        return v;
    }

    /**
     * ImagePagerSingleActivity1111 calls this on every page change. The body is empty, so the call
     * does nothing.
     */
    public void reset() {

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fragment removes itself while state is being saved, where a plain commit can throw,
        // so commitAllowingStateLoss is used. The adapter then builds a new fragment instead of
        // restoring this one.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (ft != null)
                ft.remove(this).commitAllowingStateLoss();

        }
        super.onSaveInstanceState(outState);
    }
}
