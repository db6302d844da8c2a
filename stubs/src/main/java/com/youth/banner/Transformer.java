// Stand-in for youth5201314 Banner 1.4's page animation names (com.youth.banner).
package com.youth.banner;

import android.support.v4.view.ViewPager;

import com.youth.banner.transformer.DepthPageTransformer;

public class Transformer {
    public static Class<? extends ViewPager.PageTransformer> DepthPage = DepthPageTransformer.class;
}
