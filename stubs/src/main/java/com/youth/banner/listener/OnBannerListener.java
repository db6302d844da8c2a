// Stand-in for youth5201314 Banner 1.4's click listener (com.youth.banner, served by no registry).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
