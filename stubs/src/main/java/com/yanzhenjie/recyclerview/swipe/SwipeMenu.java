// Stand-in for yanzhenjie SwipeRecyclerView 1.x's menu (com.yanzhenjie.recyclerview.swipe): the items
// of one side's swipe menu of a row.
package com.yanzhenjie.recyclerview.swipe;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final int direction;
    private final List<SwipeMenuItem> items = new ArrayList<>(2);

    SwipeMenu(int direction) {
        this.direction = direction;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public boolean hasMenuItems() {
        return !items.isEmpty();
    }

    public int getDirection() {
        return direction;
    }
}
