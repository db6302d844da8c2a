/*
 * Shows the same thumbnail grid as AttachmentAdapter, but it is fed by a single comma-separated
 * path string instead of model objects. The constructor splits the string once, and the resulting
 * array drives the item count, the binding and the click extra. Empty entries show the
 * placeholder. A tap on any item sends the non-empty entries, rejoined with trailing commas, to
 * AttachmentActivity under "url".
 */
package net.bratetra.heart_disease.activity.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.AttachmentActivity;
import net.bratetra.heart_disease.app.App;

public class AttachmentImageAdapter extends RecyclerView.Adapter<AttachmentImageAdapter.Holder> {

    private Context context;
    private String[] pathArray = new String[0];

    /**
     * 附件列表构造方法
     *
     * @param context 上下文
     * @param path    附件列表
     */
    public AttachmentImageAdapter(Context context, String path) {
        this.context = context;
        // The path must not be null. split drops trailing empty strings but keeps inner ones, so
        // "a.jpg,,b.jpg," gives three items with a placeholder in the middle, and "" gives one
        // placeholder item.
        pathArray = path.split(",");
    }

    /**
     * Rejoins the split entries, skipping empty ones. For example, ["a.jpg", "", "b.jpg"] becomes
     * "a.jpg,b.jpg,".
     */
    private String getAddress() {
        String address = "";
        for (int i = 0; i < pathArray.length; i++) {
            String path = pathArray[i];
            address = path != null && !path.isEmpty() ? address + path + "," : address;
        }
        return address;
    }

    @Override
    public int getItemCount() {
        return pathArray.length;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String path = pathArray[position];
        // Entries produced by split are never null, so only the empty check is needed here.
        if (!path.isEmpty()) {
            ImageLoader.getInstance().displayImage(path, holder.imageView, App.getInstance().getOptions());
        } else {
            holder.imageView.setImageResource(R.drawable.no_image);
        }
        holder.imageView.setTag(path);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                Intent intent = new Intent(context, AttachmentActivity.class);
                // The URL string is recomputed on each click from the whole array, so it does not
                // depend on which item was tapped.
                intent.putExtra("url", getAddress());
                context.startActivity(intent);
            }
        });
    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.list_item_attachment, null));
    }

    class Holder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public Holder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_attachment);
        }
    }
}
