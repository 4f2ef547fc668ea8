/*
 * Base for banner click callbacks: it only stores the BannerInfo list, by reference, in a
 * protected field for subclasses, and leaves the click method to them.
 */
package com.beldarex.loveeditor.banner;

import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.beldarex.loveeditor.db.entity.BannerInfo;

import java.util.List;

/**
 * @Package com.beldarex.loveeditor.banner
 * @class BannerItemClickListener
 * @Description banner点击回调
 */
public abstract class BannerItemClickListener implements OnItemClickListener {

    protected List<BannerInfo> mBanners;

    public BannerItemClickListener(List<BannerInfo> mBanners) {
        this.mBanners = mBanners;
    }
}
