package com.miterix.batteryguard.binding;

import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.R;

/**
 * The adapter methods the bindings call through BindingComponent. A resource id of 0 means "none".
 */
public class ViewAdapters {

    /** The dashboard battery icon shows the percent (0-100) as its image level. */
    public void setBatteryLevel(ImageView view, int level) {
        view.setImageLevel(level);
    }

    public void setBackgroundImage(ImageView view, int res) {
        if (res != 0) {
            view.setBackgroundResource(res);
        }
    }

    public void setIconImage(ImageView view, int res) {
        if (res != 0) {
            view.setImageResource(res);
        }
    }

    public void setImageRes(ImageView view, int res) {
        if (res != 0) {
            view.setImageResource(res);
        }
    }

    /** 0 puts back the normal tile text colour, so a row rebound after a warning loses its colour. */
    public void setTextColorRes(TextView view, int colorRes) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes != 0 ? colorRes : R.color.app_text_secondary));
    }

    /** Shows the text, else the string resource, else nothing. */
    public void setTextOrDefault(TextView view, String text, int defRes) {
        if (text != null) {
            view.setText(text);
        } else if (defRes != 0) {
            view.setText(defRes);
        } else {
            view.setText("");
        }
    }
}
