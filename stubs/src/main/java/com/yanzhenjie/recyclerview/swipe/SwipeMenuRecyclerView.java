// Stand-in for yanzhenjie SwipeRecyclerView 1.x's SwipeMenuRecyclerView (com.yanzhenjie.recyclerview.swipe):
// a RecyclerView whose adapter is wrapped so that each row made while a SwipeMenuCreator is set gets
// its swipe menus (the row's holder then has a SwipeMenuLayout as itemView, around the row's view).
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.List;

public class SwipeMenuRecyclerView extends RecyclerView {

    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    private SwipeMenuCreator swipeMenuCreator;
    private SwipeMenuItemClickListener swipeMenuItemClickListener;
    private boolean itemViewSwipeEnabled;
    private Adapter originAdapter;

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        this.swipeMenuCreator = creator;
    }

    public void setSwipeMenuItemClickListener(SwipeMenuItemClickListener listener) {
        this.swipeMenuItemClickListener = listener;
    }

    /**
     * Swipe-to-dismiss of whole rows (separate from the swipe menus). This stand-in has no
     * dismiss handling, so only the setting is kept.
     */
    public void setItemViewSwipeEnabled(boolean enabled) {
        this.itemViewSwipeEnabled = enabled;
    }

    public boolean isItemViewSwipeEnabled() {
        return itemViewSwipeEnabled;
    }

    public Adapter getOriginAdapter() {
        return originAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        originAdapter = adapter;
        super.setAdapter(adapter == null ? null : new SwipeAdapterWrapper(adapter));
    }

    private static Field itemViewField;

    private static void setItemView(ViewHolder holder, SwipeMenuLayout layout) {
        try {
            if (itemViewField == null) {
                Field f = ViewHolder.class.getDeclaredField("itemView");
                f.setAccessible(true);
                itemViewField = f;
            }
            itemViewField.set(holder, layout);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot wrap the row in its swipe menu", e);
        }
    }

    private final class SwipeAdapterWrapper extends Adapter<ViewHolder> {

        @SuppressWarnings("rawtypes")
        private final Adapter inner;

        SwipeAdapterWrapper(Adapter<?> inner) {
            this.inner = inner;
            setHasStableIds(inner.hasStableIds());
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    for (int i = 0; i < itemCount; i++) {
                        notifyItemMoved(fromPosition + i, toPosition + i);
                    }
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = inner.onCreateViewHolder(parent, viewType);
            if (swipeMenuCreator != null) {
                SwipeMenu left = new SwipeMenu(LEFT_DIRECTION);
                SwipeMenu right = new SwipeMenu(RIGHT_DIRECTION);
                swipeMenuCreator.onCreateMenu(left, right, viewType);
                if (left.hasMenuItems() || right.hasMenuItems()) {
                    SwipeMenuLayout layout = new SwipeMenuLayout(parent.getContext());
                    layout.bind(holder.itemView, left, right, swipeMenuItemClickListener);
                    setItemView(holder, layout);
                }
            }
            return holder;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (holder.itemView instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) holder.itemView).closeMenuNow();
            }
            inner.onBindViewHolder(holder, position);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (holder.itemView instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) holder.itemView).closeMenuNow();
            }
            inner.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            // Counts and positions pass straight through because this stub has no header or footer
            // rows. The library's wrapper adds the header and footer counts to the total and
            // shifts each position by the number of header views.
            return inner.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewRecycled(@NonNull ViewHolder holder) {
            inner.onViewRecycled(holder);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            inner.onViewAttachedToWindow(holder);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
            inner.onViewDetachedFromWindow(holder);
        }
    }
}
