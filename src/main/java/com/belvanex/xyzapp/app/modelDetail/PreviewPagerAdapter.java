/*
 * Supplies ViewPager pages for a full-screen image preview, one per URL. instantiateItem inflates
 * a page, starts an ImageLoader for its URL, adds the page to the pager and returns the view
 * itself as the page key. isViewFromObject matches pages by identity, and destroyItem removes that
 * same view.
 */
package com.belvanex.xyzapp.app.modelDetail;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> imageUrls;

    public PreviewPagerAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        // A null list becomes empty, so getCount returns 0.
        this.imageUrls = imageUrls != null? imageUrls: new ArrayList<String>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; the pager adds it just below.
        View view = inflater.inflate(R.layout.model_preview, null);

        ImageView imgPreview = (ImageView) view.findViewById(R.id.imgPreview);
        ImageLoader imageLoader = new ImageLoader(imgPreview, imageUrls.get(position));

        ViewPager vp = (ViewPager) container;
        vp.addView(view, 0);

        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ViewPager vp = (ViewPager) container;
        View view = (View) object;
        vp.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        // Works because instantiateItem returns the page view itself as its key.
        return view == o;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }
}
