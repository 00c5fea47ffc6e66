/*
 * Full-screen pager of model images, opened from the model detail carousel. onCreate reads the URL
 * list and the start index from the intent, sets a PreviewPagerAdapter on the pager and jumps to
 * the start index. It then ties the bubble indicator to the pager so its dots follow the page. The
 * close button finishes the activity.
 */
package com.belvanex.xyzapp.app.modelDetail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.shuhart.bubblepagerindicator.BubblePageIndicator;
import com.belvanex.xyzapp.app.NetworkErrorActivity;
import com.belvanex.xyzapp.app.R;

import java.util.List;

public class ThumbnailPreview extends NetworkErrorActivity{
    private ImageButton closeButton;
    BubblePageIndicator pageIndicator;
    ViewPager viewPager;
    private List<String> imageUrls;
    private int startPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.thumbnail_preview);
        initNetworkErrorView();
        closeButton = (ImageButton) findViewById(R.id.imgClose);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageIndicator = (BubblePageIndicator) findViewById(R.id.SliderDots);
        // Defaults to the first image when the extra is missing.
        startPosition = getIntent().getIntExtra("thumbnail_position", 0);
        // A missing list extra gives null, which the adapter turns into an empty list.
        imageUrls = getIntent().getStringArrayListExtra("thumbnail_url");
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPosition);

        pageIndicator.setViewPager(viewPager);
        // Called directly so the indicator marks the start page, since setCurrentItem ran before
        // the indicator was attached.
        pageIndicator.onPageSelected(startPosition);
        // Indicator look: surface count 7 and rising count 3, a white selected dot, a separate
        // colour for other dots, and radius and spacing taken from dimension resources.
        pageIndicator.setOnSurfaceCount(7);
        pageIndicator.setRisingCount(3);
        pageIndicator.setFillColor(getResources().getColor(R.color.white));
        pageIndicator.setPageColor(getResources().getColor(R.color.indicator_unselected_color));
        pageIndicator.setRadius(getResources().getDimension(R.dimen.modelDetail_model_preview_dot));
        pageIndicator.setMarginBetweenCircles(getResources().getDimension(R.dimen.modelDetail_comment_view_margin));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
