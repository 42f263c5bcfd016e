/*
 * View binding for the phone-verification layout. inflate builds the tree and looks up each view
 * once by id, and getRoot returns the tree for the screen to show. The screen holds both parts of
 * the step in one layout: the phone number input with its resend button and first error text, and
 * the code input with its time-limit text, verify button and second error text. Like the name
 * layout, it also has the check mark, action and support buttons, and a loading overlay.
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
 * View binding of layout hive_real_name_verification_b1_phone_no_verification.
 */
public final class HiveRealNameVerificationB1PhoneNoVerificationBinding {
    /**
     * The inflated layout's top view, returned by getRoot.
     */
    private final View rootView;
    public final EditText hiveRealNameVerificationButtonInputPhoneNo;
    public final TextView hiveRealNameVerificationBtnResend;
    /**
     * The two error texts are separate views with separate ids, so one can be shown or cleared
     * without touching the other.
     */
    public final TextView hiveRealNameVerificationErrorMessage1;
    public final EditText hiveRealNameVerificationButtonInputVerificationCode;
    public final TextView hiveRealNameVerificationTimeLimit;
    public final TextView hiveRealNameVerificationCodeVerifyButton;
    public final TextView hiveRealNameVerificationErrorMessage2;
    public final ImageView hiveRealNameVerificationBtnCheck;
    public final TextView hiveRealNameVerificationSubTitle;
    public final TextView hiveRealNameVerificationActiveButton;
    public final TextView hiveRealNameVerificationContactCustomerSupport;
    public final FrameLayout hiveRealNameVerificationLoadingLayout;
    public final ImageView hiveRealNameVerificationLoading;

    /**
     * Each field is the view with the matching id under the root, or null if the layout lacks it.
     * Callers read the fields instead of searching the tree again.
     */
    private HiveRealNameVerificationB1PhoneNoVerificationBinding(View rootView) {
        this.rootView = rootView;
        hiveRealNameVerificationButtonInputPhoneNo = rootView.findViewById(R.id.hive_real_name_verification_button_input_phone_no);
        hiveRealNameVerificationBtnResend = rootView.findViewById(R.id.hive_real_name_verification_btn_resend);
        hiveRealNameVerificationErrorMessage1 = rootView.findViewById(R.id.hive_real_name_verification_error_message_1);
        hiveRealNameVerificationButtonInputVerificationCode = rootView.findViewById(R.id.hive_real_name_verification_button_input_verification_code);
        hiveRealNameVerificationTimeLimit = rootView.findViewById(R.id.hive_real_name_verification_time_limit);
        hiveRealNameVerificationCodeVerifyButton = rootView.findViewById(R.id.hive_real_name_verification_code_verify_button);
        hiveRealNameVerificationErrorMessage2 = rootView.findViewById(R.id.hive_real_name_verification_error_message_2);
        hiveRealNameVerificationBtnCheck = rootView.findViewById(R.id.hive_real_name_verification_btn_check);
        hiveRealNameVerificationSubTitle = rootView.findViewById(R.id.hive_real_name_verification_sub_title);
        hiveRealNameVerificationActiveButton = rootView.findViewById(R.id.hive_real_name_verification_active_button);
        hiveRealNameVerificationContactCustomerSupport = rootView.findViewById(R.id.hive_real_name_verification_contact_customer_support);
        hiveRealNameVerificationLoadingLayout = rootView.findViewById(R.id.hive_real_name_verification_loading_layout);
        hiveRealNameVerificationLoading = rootView.findViewById(R.id.hive_real_name_verification_loading);
    }

    /**
     * This root is not attached to anything; the caller sets it as content.
     */
    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and attachToRoot false, so the root keeps no container layout params
     * until the caller adds it.
     */
    public static HiveRealNameVerificationB1PhoneNoVerificationBinding inflate(LayoutInflater inflater) {
        return new HiveRealNameVerificationB1PhoneNoVerificationBinding(
                inflater.inflate(R.layout.hive_real_name_verification_b1_phone_no_verification, null, false));
    }
}
