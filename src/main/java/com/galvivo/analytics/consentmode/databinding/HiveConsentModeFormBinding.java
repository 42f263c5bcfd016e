/*
 * Binds the hive_consent_mode_form layout to typed fields, one set for data usage and one for
 * personalization. inflate creates the tree and optionally adds it to a parent. The constructor
 * resolves each child once by id, and hiveConsentModeFormRoot is the root view itself.
 */
package com.galvivo.analytics.consentmode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvivo.analytics.consentmode.R;

/**
 * View binding of layout/hive_consent_mode_form.xml.
 */
public final class HiveConsentModeFormBinding {
    private final LinearLayout rootView;
    public final LinearLayout hiveConsentModeFormRoot;
    public final AppCompatImageView hiveConsentModeFormDataUsageBtnCheck;
    public final TextView hiveConsentModeFormDataUsageTitle;
    public final AppCompatImageView hiveConsentModeFormDataUsageBtnMeatball;
    public final View hiveConsentModeFormDivider;
    public final LinearLayout hiveConsentModeFormPersonalizationLayout;
    public final AppCompatImageView hiveConsentModeFormPersonalizationBtnCheck;
    public final TextView hiveConsentModeFormPersonalizationTitle;
    public final AppCompatImageView hiveConsentModeFormPersonalizationBtnMeatball;

    private HiveConsentModeFormBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The form root is the inflated root, so this field and getRoot() return the same
        // LinearLayout.
        hiveConsentModeFormRoot = rootView;
        hiveConsentModeFormDataUsageBtnCheck = rootView.findViewById(R.id.hive_consent_mode_form_data_usage_btn_check);
        hiveConsentModeFormDataUsageTitle = rootView.findViewById(R.id.hive_consent_mode_form_data_usage_title);
        hiveConsentModeFormDataUsageBtnMeatball = rootView.findViewById(R.id.hive_consent_mode_form_data_usage_btn_meatball);
        hiveConsentModeFormDivider = rootView.findViewById(R.id.hive_consent_mode_form_divider);
        hiveConsentModeFormPersonalizationLayout = rootView.findViewById(R.id.hive_consent_mode_form_personalization_layout);
        hiveConsentModeFormPersonalizationBtnCheck = rootView.findViewById(R.id.hive_consent_mode_form_personalization_btn_check);
        hiveConsentModeFormPersonalizationTitle = rootView.findViewById(R.id.hive_consent_mode_form_personalization_title);
        hiveConsentModeFormPersonalizationBtnMeatball = rootView.findViewById(R.id.hive_consent_mode_form_personalization_btn_meatball);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HiveConsentModeFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to inflate, because inflate(…, parent, true) returns the
        // parent instead of the new root, and the binding needs the root. The parent still
        // supplies layout parameters, and the view is added by hand below.
        View root = inflater.inflate(R.layout.hive_consent_mode_form, parent, false);
        if (attachToParent) {
            // parent may be null only when attachToParent is false; with true and a null parent
            // this call throws NullPointerException.
            parent.addView(root);
        }
        // The root element must be a LinearLayout, or the cast throws.
        return new HiveConsentModeFormBinding((LinearLayout) root);
    }
}
