/*
 * Shows one or more attachment images as swipeable pages. The "url" extra holds comma-separated
 * image addresses. getData builds one page per address up front and stores the pages in
 * imageViews. The nested adapter only attaches and detaches those stored pages as the ViewPager
 * asks for them.
 */
package net.bratetra.heart_disease.activity.patient;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bm.library.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.bratetra.heart_disease.R;
import net.bratetra.heart_disease.activity.base.BaseActivity;
import net.bratetra.heart_disease.app.App;

public class AttachmentActivity extends BaseActivity {

	private ViewPager viewPager_attachment;
	private ImageView attachment;
	/**
	 * Pages are built once and kept here for the activity's life, and adapter positions index
	 * straight into this list.
	 */
	private List<View> imageViews = new ArrayList<>();

	/**
	 * 获取数据
	 */
	private void getData() {
		String value = getIntent().getStringExtra("url");
		// String.split drops trailing empty parts, so "a.jpg,,b.jpg" gives three pages while
		// "a.jpg," gives one. If the extra is missing, value is null and this line throws.
		String[] items = value.split(",");
		for (int i = 0; i < items.length; i++) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.view_pager_item_attachment, null);
			PhotoView image_attachmentDetail = (PhotoView) view
					.findViewById(R.id.image_attachmentDetail);
			image_attachmentDetail.enable();
			ImageLoader.getInstance().displayImage(items[i], image_attachmentDetail,
					App.getInstance().getOptions());
			// An empty part is still handed to the loader above, and this then sets the fallback
			// drawable, as for the middle page of "a.jpg,,b.jpg".
			if (items[i].isEmpty()) {
				image_attachmentDetail
						.setImageResource(R.drawable.no_image);
			}
			imageViews.add(view);
		}

		AttachmentViewPagerAdapter attachmentViewPagerAdapter = new AttachmentViewPagerAdapter();
		viewPager_attachment.setAdapter(attachmentViewPagerAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment);
		viewPager_attachment = (ViewPager) findViewById(R.id.viewPager_attachment);
		getData();
	}

	class AttachmentViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view stays in imageViews, so the same instance is added again when the page
			// comes back into range.
			container.removeView(imageViews.get(position));
		}
	}
}
