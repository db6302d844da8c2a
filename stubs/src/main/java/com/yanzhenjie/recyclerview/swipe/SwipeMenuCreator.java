// Stand-in for yanzhenjie SwipeRecyclerView 1.x's menu creator (com.yanzhenjie.recyclerview.swipe):
// fills the left and right menus of each row.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
