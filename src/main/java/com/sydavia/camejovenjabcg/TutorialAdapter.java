/*
 * Builds a full-size image view for each image resource as the pager asks for it, and removes it
 * when the pager drops it.
 */
package com.sydavia.camejovenjabcg;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page for each tutorial image.
 */
public class TutorialAdapter extends PagerAdapter {

	private Context mContext;
	private int[] mImages;

	public TutorialAdapter(Context context, int[] images) {
		mContext = context;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the image view itself as the page's key, so a plain identity
		// check is enough to match a view to its page.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(mImages[position]);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view returned by instantiateItem, so it can be removed directly.
		container.removeView((View) object);
	}
}
