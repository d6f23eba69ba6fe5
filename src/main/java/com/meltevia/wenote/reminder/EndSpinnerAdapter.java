/*
 * Spinner adapter over every End constant in declaration order. The closed row shows
 * stringResourceId, and each drop-down row shows dropDownStringResourceId. Both views create a
 * holder only when a row is inflated, and they reuse it through the view tag when a recycled view
 * is passed back.
 */
package com.meltevia.wenote.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;

import java.util.Arrays;
import java.util.List;

public class EndSpinnerAdapter extends ArrayAdapter<End> {

    private static List<End> createEndList() {
        return Arrays.asList(End.values());
    }

    public EndSpinnerAdapter(Context context) {
        // getView inflates its own layout, so the item layout given here only satisfies the
        // ArrayAdapter constructor.
        super(context, R.layout.reminder_repeat_spinner_item, createEndList());
        setDropDownViewResource(R.layout.reminder_repeat_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries a holder in its tag, so inflation, the
        // findViewById lookup and typeface setup run once per row view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions,AndroidLintInflateParams
            convertView = inflater.inflate(R.layout.reminder_repeat_spinner_dropdown_item, parent, false);
            CheckedTextViewHolder holder = new CheckedTextViewHolder();
            //noinspection ConstantConditions
            holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checked_text_view_0);
            AppUtils.setTypeface(convertView, AppUtils.roboto);
            convertView.setTag(holder);
        }
        ((CheckedTextViewHolder) convertView.getTag()).checkedTextView.setText(getItem(position).dropDownStringResourceId);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed row inflates the time spinner item layout while drop-down rows use the repeat
        // drop-down layout; each layout must contain the id looked up for it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions,AndroidLintInflateParams
            convertView = inflater.inflate(R.layout.reminder_time_spinner_item, parent, false);
            TextViewHolder holder = new TextViewHolder();
            //noinspection ConstantConditions
            holder.textView = (TextView) convertView.findViewById(R.id.text_view_0);
            AppUtils.setTypeface(convertView, AppUtils.roboto);
            convertView.setTag(holder);
        }
        ((TextViewHolder) convertView.getTag()).textView.setText(getItem(position).stringResourceId);
        return convertView;
    }

    private static class CheckedTextViewHolder {
        public CheckedTextView checkedTextView;
    }

    private static class TextViewHolder {
        public TextView textView;
    }

}
