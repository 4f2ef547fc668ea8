/*
 * Parses the data once, from the raw JSON resource on the first show, into insertion-ordered maps,
 * so the wheel order follows the file. Each show builds fresh NumberPickers whose displayed values
 * are the map keys. Cascading listeners refill the lower wheels, and the chosen names are read
 * back from the displayed values. init must run before showCityPicker, because both loading and
 * the views need the context.
 */
package com.beldarex.loveeditor.widget.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.widget.pickerview.bean.CityBean;
import com.beldarex.loveeditor.widget.pickerview.bean.DistrictBean;
import com.beldarex.loveeditor.widget.pickerview.bean.ProvinceBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A dialog with three wheels, province, city and district, filled from res/raw/city_data.json
 * (province name to city name to district names). "确定" reports the choice, "取消" or back a
 * cancel.
 */
public class CityPickerView {
    private Context context;
    /**
     * The default config carries a null title.
     */
    private CityConfig config = new CityConfig.Builder().build();
    private OnCityItemClickListener listener;
    /**
     * Filled lazily by load(). LinkedHashMap keeps the JSON's key order, which becomes the wheel
     * order.
     */
    private LinkedHashMap<String, LinkedHashMap<String, List<String>>> data;
    /**
     * Only the most recently shown dialog is kept, for hide().
     */
    private AlertDialog dialog;

    public void init(Context context) {
        this.context = context;
    }

    public void setConfig(CityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void showCityPicker() {
        // Loaded on the first show only, on the calling thread; later shows reuse the map.
        if (data == null)
            data = load();
        final NumberPicker province = new NumberPicker(context);
        final NumberPicker city = new NumberPicker(context);
        final NumberPicker district = new NumberPicker(context);
        fill(province, data.keySet());
        // The first cities and districts are those of the first province and its first city,
        // because fill resets each wheel to 0.
        fill(city, data.get(name(province)).keySet());
        fill(district, data.get(name(province)).get(name(city)));
        // A new province refills the cities and districts, a new city the districts
        province.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Order matters: the city wheel is refilled and reset to 0 before the district
                // lookup reads name(city).
                fill(city, data.get(name(province)).keySet());
                fill(district, data.get(name(province)).get(name(city)));
            }
        });
        city.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(district, data.get(name(province)).get(name(city)));
            }
        });
        LinearLayout wheels = new LinearLayout(context);
        for (NumberPicker picker : new NumberPicker[]{province, city, district})
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // show() returns the dialog, which is kept so hide() can dismiss it.
        dialog = new AlertDialog.Builder(context)
                .setTitle(config.getTitle())
                .setView(wheels)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The names are read at confirm time, from the wheels' current positions.
                        if (listener != null)
                            listener.onSelected(new ProvinceBean(name(province)), new CityBean(name(city)),
                                    new DistrictBean(name(district)));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling by back press is reported the same way as the cancel button.
                        cancelled();
                    }
                })
                .show();
    }

    private void cancelled() {
        if (listener != null)
            listener.onCancel();
    }

    public void hide() {
        if (dialog != null)
            dialog.dismiss();
    }

    private LinkedHashMap<String, LinkedHashMap<String, List<String>>> load() {
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.city_data), "UTF-8")) {
            return new Gson().fromJson(reader,
                    new TypeToken<LinkedHashMap<String, LinkedHashMap<String, List<String>>>>() {}.getType());
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, thrown out of showCityPicker.
            throw new IllegalStateException("城市数据读取失败", e);
        }
    }

    private static void fill(NumberPicker picker, Collection<String> names) {
        // Clearing the old names first keeps the picker from indexing the old, possibly shorter
        // array while the range changes.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.size() - 1);
        picker.setDisplayedValues(names.toArray(new String[0]));
        // Every refill starts again at the first entry.
        picker.setValue(0);
        // This is set last, because NumberPicker recomputes wrapping whenever its range changes.
        picker.setWrapSelectorWheel(false);
    }

    private static String name(NumberPicker picker) {
        // The value is an index into the displayed names: value 2 of {A, B, C} gives C.
        return picker.getDisplayedValues()[picker.getValue()];
    }
}
