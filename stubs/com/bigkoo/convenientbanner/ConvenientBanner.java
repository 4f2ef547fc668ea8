// Stand-in for the banner library's view: a pager of images, one page per banner, whose clicks go
// to the OnItemClickListener with the page's position. Only as much as the home screen uses.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner extends ViewPager {
    private final List<String> images = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private OnItemClickListener listener;
    private int placeholder;

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription(titles.get(position));
                Glide.with(image).load(images.get(position))
                        .apply(new RequestOptions().placeholder(placeholder).error(placeholder)).into(image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }
        });
    }

    /**
     * Shows one page per image; titles describe the pages. The placeholder shows while loading.
     */
    public ConvenientBanner setPages(List<String> imageUrls, List<String> pageTitles, @DrawableRes int placeholderRes) {
        images.clear();
        images.addAll(imageUrls);
        titles.clear();
        titles.addAll(pageTitles);
        placeholder = placeholderRes;
        getAdapter().notifyDataSetChanged();
        return this;
    }

    public ConvenientBanner setOnItemClickListener(OnItemClickListener l) {
        listener = l;
        return this;
    }
}
