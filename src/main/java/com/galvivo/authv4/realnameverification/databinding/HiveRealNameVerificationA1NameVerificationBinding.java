/*
 * View binding for the name-verification layout. inflate builds the view tree once and looks up
 * each view by id. The screen then uses the public fields, and getRoot gives the tree to set as
 * content. The fields cover the name and ID inputs, the error text, the check mark, the action and
 * support buttons, and the loading overlay.
 */
package com.galvivo.authv4.realnameverification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvivo.authv4.realnameverification.R;

/**
 * View binding of layout hive_real_name_verification_a1_name_verification.
 */
public final class HiveRealNameVerificationA1NameVerificationBinding {
    /**
     * The inflated layout's top view. The same view is returned by every getRoot call.
     */
    private final View rootView;
    public final EditText hiveRealNameVerificationButtonInputName;
    public final EditText hiveRealNameVerificationButtonInputIdNo;
    public final TextView hiveRealNameVerificationErrorMessage;
    public final ImageView hiveRealNameVerificationBtnCheck;
    public final TextView hiveRealNameVerificationSubTitle;
    public final TextView hiveRealNameVerificationActiveButton;
    public final TextView hiveRealNameVerificationContactCustomerSupport;
    public final FrameLayout hiveRealNameVerificationLoadingLayout;
    public final ImageView hiveRealNameVerificationLoading;

    /**
     * Each field holds whatever findViewById finds under the root, or null when the layout has no
     * view with that id. The lookups run once here rather than on every access.
     */
    private HiveRealNameVerificationA1NameVerificationBinding(View rootView) {
        this.rootView = rootView;
        hiveRealNameVerificationButtonInputName = rootView.findViewById(R.id.hive_real_name_verification_button_input_name);
        hiveRealNameVerificationButtonInputIdNo = rootView.findViewById(R.id.hive_real_name_verification_button_input_id_no);
        hiveRealNameVerificationErrorMessage = rootView.findViewById(R.id.hive_real_name_verification_error_message);
        hiveRealNameVerificationBtnCheck = rootView.findViewById(R.id.hive_real_name_verification_btn_check);
        hiveRealNameVerificationSubTitle = rootView.findViewById(R.id.hive_real_name_verification_sub_title);
        hiveRealNameVerificationActiveButton = rootView.findViewById(R.id.hive_real_name_verification_active_button);
        hiveRealNameVerificationContactCustomerSupport = rootView.findViewById(R.id.hive_real_name_verification_contact_customer_support);
        hiveRealNameVerificationLoadingLayout = rootView.findViewById(R.id.hive_real_name_verification_loading_layout);
        hiveRealNameVerificationLoading = rootView.findViewById(R.id.hive_real_name_verification_loading);
    }

    /**
     * Pass this to setContentView or add it to a parent. The binding does not attach it anywhere.
     */
    public View getRoot() {
        return rootView;
    }

    /**
     * The parent is null, so the root gets no layout params from a container and is not attached.
     * The caller places it.
     */
    public static HiveRealNameVerificationA1NameVerificationBinding inflate(LayoutInflater inflater) {
        return new HiveRealNameVerificationA1NameVerificationBinding(
                inflater.inflate(R.layout.hive_real_name_verification_a1_name_verification, null, false));
    }
}
