package com.beldarex.loveeditor.widget.pickerview;

import com.beldarex.loveeditor.widget.pickerview.bean.CityBean;
import com.beldarex.loveeditor.widget.pickerview.bean.DistrictBean;
import com.beldarex.loveeditor.widget.pickerview.bean.ProvinceBean;

/**
 * What the city picker reports: a confirmed choice, or a cancel.
 */
public interface OnCityItemClickListener {
    void onSelected(ProvinceBean province, CityBean city, DistrictBean district);

    /**
     * Sent for the cancel button, back, or a touch outside the dialog; never alongside onSelected
     * for the same showing.
     */
    void onCancel();
}
