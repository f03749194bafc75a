/*
 * Feeds a ViewPager one page per image URL: each page is a PhotoView that Glide loads into, with a
 * fallback drawable if loading fails. The pager creates and drops pages through instantiateItem
 * and destroyItem, and the activity given to the constructor both scopes the Glide loads and is
 * finished when a picture is tapped.
 */
package com.telnono.util.picturepreview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class MyImageAdapter extends PagerAdapter {

    public static final String TAG = MyImageAdapter.class.getSimpleName();

    private List<String> imageUrls;
    private PictureActivity activity;
    public LayoutInflater inflater = null;

    /**
     * The activity must be non-null because its application context supplies the inflater here; a
     * null list is allowed and simply yields zero pages.
     */
    public MyImageAdapter(List<String> picarraylist, PictureActivity activity) {

        imageUrls = picarraylist;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated unattached and added below, so this view is the page object isViewFromObject
        // compares.
        View imageLayout = inflater.inflate(R.layout.item_picture, view, false);

        // The pager only asks for positions below getCount(), so this index is in range for the
        // list.
        String url = imageUrls.get(position);

        PhotoView imageView = imageLayout.findViewById(R.id.preview_image);

        Glide.with(activity).load(url).error(R.drawable.ic_full_image_failed).into(imageView);

        view.addView(imageLayout);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: ");
                // Tapping the picture closes the preview.
                MyImageAdapter.this.activity.finish();
            }
        });
        return imageLayout;
    }

    @Override
    public int getCount() {
        // A null list shows no pages.
        return imageUrls != null ? imageUrls.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every page as changed, so notifyDataSetChanged rebuilds all pages.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem returns the inflated layout itself as the
        // page object.
        return view == object;
    }
}
