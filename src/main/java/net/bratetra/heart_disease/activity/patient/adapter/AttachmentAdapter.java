/*
 * Shows attachments as image thumbnails in a RecyclerView. Each thumbnail is loaded from its path
 * through the shared ImageLoader with the app-wide display options, or shows the no_image drawable
 * when the path is null or empty. Tapping any thumbnail opens AttachmentActivity. It passes under
 * the "url" extra every non-empty path of the whole list joined into one comma-terminated string,
 * so the viewer always receives the full set rather than the tapped image alone.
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

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.patient.AttachmentActivity;
import net.bratetra.heart_disease.app.App;
import net.bratetra.heart_disease.model.Attachment;

/**
 * params[list]接收附件地址
 * <p/>
 * 点击附件item，跳转到AttachmentActivity，加载所有附件
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    private Context context;
    private List<Attachment> list = new ArrayList<>();

    /**
     * 附件列表构造方法
     *
     * @param context 上下文
     * @param list    附件列表
     */
    public AttachmentAdapter(Context context, List<Attachment> list) {
        this.context = context;
        // The caller's list is stored as is, not copied, so its current size is what getItemCount
        // reports and what binding indexes into.
        this.list = list;
    }

    /**
     * 返回所有附件地址
     *
     * @return 返回所有附件地址
     */
    private String getAddress() {
        // Each non-empty path is appended followed by a comma, and null or empty paths are
        // skipped. For example, paths "a.jpg", null, "b.jpg" give "a.jpg,b.jpg,", and an empty
        // list gives "".
        String address = "";
        for (int i = 0; i < list.size(); i++) {
            String path = list.get(i).getPath();
            address = path != null && !path.isEmpty() ? address + path + "," : address;
        }
        return address;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        String path = list.get(position).getPath();
        // Both null and empty paths fall back to the placeholder, so entries without a file still
        // take up a cell in the grid.
        if (path != null && !path.isEmpty()) {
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
                // The extra is built from every item at click time, so the same string is sent
                // whichever thumbnail was tapped.
                intent.putExtra("url", getAddress());
                context.startActivity(intent);
            }
        });
    }


    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type uses the same attachment item layout.
        return new AttachmentViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_attachment, null));
    }

    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public AttachmentViewHolder(View view) {
            super(view);
            // The image view is looked up once per holder, so binding a recycled holder needs no
            // further view search.
            imageView = (ImageView) view.findViewById(R.id.image_attachment);
        }
    }
}
