// Stand-in for Fragmentation 1.x's fragment contract (me.yokeyword.fragmentation, served by no
// registry): the callbacks its delegate drives (visibility, lazy init, back press, results).
package me.yokeyword.fragmentation;

import android.os.Bundle;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportFragment {
    SupportFragmentDelegate getSupportDelegate();

    /** Called when the fragment becomes shown to the user (resumed, not hidden, visible hint). */
    void onSupportVisible();

    void onSupportInvisible();

    boolean isSupportVisible();

    FragmentAnimator onCreateFragmentAnimator();

    /** Back pressed while this fragment is the top one; true when handled. */
    boolean onBackPressedSupport();

    void onFragmentResult(int requestCode, int resultCode, Bundle data);

    /** Called once, the first time the fragment is shown (again after its view was rebuilt). */
    void onLazyInitView(Bundle savedInstanceState);

    /** Called when the fragment's enter animation has ended (at once when there is none). */
    void onEnterAnimationEnd(Bundle savedInstanceState);
}
