/*
 * Binds the hive_consent_mode layout to typed fields. inflate creates the view tree, and the
 * private constructor looks up each child by id once. Callers then reach the views through the
 * public final fields and place getRoot() in their own hierarchy.
 */
package com.galvivo.analytics.consentmode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvivo.analytics.consentmode.R;
import com.galvivo.ui.view.HiveAnimationButton;

/**
 * View binding of layout/hive_consent_mode.xml.
 */
public final class HiveConsentModeBinding {
    private final LinearLayout rootView;
    public final TextView hiveConsentModeTitle;
    public final HiveAnimationButton hiveConsentModeButtonClose;
    public final RecyclerView hiveConsentModeRecyclerView;
    public final TextView hiveConsentModePrivacyPolicy;
    public final TextView hiveConsentModeSubButton;
    public final TextView hiveConsentModeMainButton;

    private HiveConsentModeBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, so a missing view shows up later
        // as a null field, not as an error here.
        hiveConsentModeTitle = rootView.findViewById(R.id.hive_consent_mode_title);
        hiveConsentModeButtonClose = rootView.findViewById(R.id.hive_consent_mode_button_close);
        hiveConsentModeRecyclerView = rootView.findViewById(R.id.hive_consent_mode_recycler_view);
        hiveConsentModePrivacyPolicy = rootView.findViewById(R.id.hive_consent_mode_privacy_policy);
        hiveConsentModeSubButton = rootView.findViewById(R.id.hive_consent_mode_sub_button);
        hiveConsentModeMainButton = rootView.findViewById(R.id.hive_consent_mode_main_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HiveConsentModeBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent, so the root's layout parameters from the XML are
        // not applied until a caller attaches it.
        View root = inflater.inflate(R.layout.hive_consent_mode, null, false);
        // The cast requires the layout's root element to be a LinearLayout; any other root throws
        // ClassCastException.
        return new HiveConsentModeBinding((LinearLayout) root);
    }
}
