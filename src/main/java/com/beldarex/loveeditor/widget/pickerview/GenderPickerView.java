/*
 * Builds a new list dialog on every call. Tapping an item sends that item's string to the
 * listener, and the list dialog closes by itself.
 */
package com.beldarex.loveeditor.widget.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that offers "男" and "女" and reports the one chosen.
 */
public class GenderPickerView {

    public interface OnGenderConfirm {
        void onGenderConfirm(String gender);
    }

    private OnGenderConfirm onGenderConfirm;

    public void setOnGenderConfirm(OnGenderConfirm onGenderConfirm) {
        this.onGenderConfirm = onGenderConfirm;
    }

    public void showGenderPicker(Context context) {
        final String[] genders = {"男", "女"};
        new AlertDialog.Builder(context)
                .setTitle("选择性别")
                .setItems(genders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's position in the array, 0 for 男 and 1 for 女.
                        if (onGenderConfirm != null)
                            onGenderConfirm.onGenderConfirm(genders[which]);
                    }
                })
                .show();
    }
}
