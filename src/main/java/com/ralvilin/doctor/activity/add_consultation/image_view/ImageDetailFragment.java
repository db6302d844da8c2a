/*
 * Shows one image in a PhotoView on a pager page. newInstance puts the url in the arguments
 * bundle, onCreate reads it back, onCreateView inflates the layout and keeps the PhotoView, and
 * onActivityCreated then asks AsyncImageLoader to display the url in it, so the view exists before
 * loading starts. View creation is routed through the FragmentAspectj aspect with a closure that
 * calls inflateView. Before state is saved, the fragment removes itself from the activity's
 * fragment manager.
 */
package com.ralvilin.doctor.activity.add_consultation.image_view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bm.library.PhotoView;
import com.ralvilin.doctor.R;
import com.ralvilin.doctor.activity.check_picture.image_view.AsyncImageLoader;
import com.sensorsdata.analytics.android.runtime.FragmentAspectj;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ImageDetailFragment extends Fragment {
    private String url;
    private PhotoView photoView;


    public static ImageDetailFragment newInstance(String url) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    public void resetView() {
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        loadImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader receives the url exactly as passed. Arguments without a url entry leave it
        // null.
        url = getArguments() != null ? getArguments().getString("url") : null;
    }

    //创建视图时经由埋点切面执行 inflateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The join point records this fragment as both this and target with the three
            // arguments; the state array order must match the indexes
            // ImageDetailFragmentInvocation.run reads.
            JoinPoint joinPoint = Factory.makeJP(onCreateViewJoinPoint, this, this, new Object[]{inflater, container, savedInstanceState});
            FragmentAspectj aspectj = FragmentAspectj.aspectOf();
            Object[] state = {this, inflater, container, savedInstanceState, joinPoint};
            // The view returned is whatever the aspect returns, cast to View; inflateView runs
            // when the closure is run.
            return (View) aspectj.fragmentOnCreateViewMethod(new ImageDetailFragmentInvocation(state).linkClosureAndJoinPoint(69648));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static final View inflateView(ImageDetailFragment thiz, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint joinPoint) {
        View v = inflater.inflate(R.layout.ml_add_consultation_check_image_detail_fragment, container, false);
        thiz.photoView = (PhotoView) v.findViewById(R.id.image);
        // Set up here, before onActivityCreated loads the image into this view.
        thiz.photoView.enable();

        return v;
    }

    private static JoinPoint.StaticPart onCreateViewJoinPoint;

    /**
     * Builds the static join point describing onCreateView's signature; the static block below
     * runs it at class load, before any onCreateView call uses it.
     */
    private static void initJoinPoint() {
        Factory factory = new Factory("ImageDetailFragment.java", ImageDetailFragment.class);
        onCreateViewJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreateView", "com.ralvilin.doctor.activity.add_consultation.image_view.ImageDetailFragment", "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle", "inflater:container:savedInstanceState", "", "android.view.View"), 53);
    }

    static {
        initJoinPoint();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A normal commit is not allowed once state saving has begun, so the removal issued from
        // this callback goes through commitAllowingStateLoss.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm != null) {
            FragmentTransaction t = fm.beginTransaction();
            if (t != null) {
                t.remove(this).commitAllowingStateLoss();

            }
        }
        super.onSaveInstanceState(outState);
    }

    private void loadImage() {
        // A null url, as when no url argument was given, skips loading and leaves the PhotoView
        // empty.
        if (url != null) {
            AsyncImageLoader.getInstance().displayImage(url, photoView);
        }
    }

    //不经包装地重新抛出受检异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw rethrow(t) and satisfy
        // the compiler; it never returns normally, and the cast is erased, so the original
        // throwable propagates.
        throw (T) thrown;
    }
}
