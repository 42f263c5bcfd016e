/*
 * Runs a form screen that collects a name and an ID number plus an agreement check, and hands them
 * to a listener. onCreate restores any text saved by onClose, attaches text watchers and the check
 * toggle, and starts the loading animation. Each input event changes a flag and calls refresh,
 * which redraws the error text, check icon and loading views and recomputes isActive from those
 * flags. onActive switches into the loading state and posts the typed values to the listener.
 * setError leaves the loading state and shows a message.
 */
package com.galvivo.authv4.realnameverification.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.galvivo.authv4.realnameverification.R
import com.galvivo.authv4.realnameverification.databinding.HiveRealNameVerificationA1NameVerificationBinding
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.authv4.realnameverification.ui.model.OnNameVerificationListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

class A1_NameVerificationUi(
    parentActivity: Activity,
) : A0_BaseRealNameVerificationUi(parentActivity) {

    private lateinit var binding: HiveRealNameVerificationA1NameVerificationBinding

    /**
     * Written by onClose and read once in onCreate, then reset to null, so the saved text is
     * restored only into the next created view.
     */
    private var recentName: String? = null
    private var recentIdNo: String? = null
    private var isInputNameNotEmpty = false
    /**
     * True only when the ID text is non-blank and exactly 18 characters long, not merely
     * non-empty.
     */
    private var isInputIdNoNotEmpty = false
    private var isChecked = false
    /**
     * Set by onActive and cleared only by setError, so after a submit the form stays inactive
     * until setError is called.
     */
    private var isLoading = false
    /**
     * A null or blank value hides the error view in refresh.
     */
    private var errorMessage: String? = null

    /* ============================================================================================
     * Show and Refresh
     * ============================================================================================*/

    @Deprecated("Override function", ReplaceWith("show(listener: OnNameAuthenticationListener?)"))
    override fun show(listener: OnBaseButtonListener?) = Unit

    /**
     * Calls the base implementation directly, because the override above does nothing. Passing an
     * OnNameVerificationListener lets the later cast in onContactCustomerSupport succeed.
     */
    fun show(listener: OnNameVerificationListener?) {
        super.show(listener)
    }

    override fun refresh() {
        if (isShowing) {
            // The view updates run inside runOnUiThread, so refresh can be called from any thread.
            // If launchActivity is null, nothing is redrawn.
            launchActivity?.let { launchActivity ->
                launchActivity.runOnUiThread {

                    // Error message.
                    errorMessage.let {
                        if (it.isNullOrBlank()) {
                            binding.hiveRealNameVerificationErrorMessage.isVisible = false
                        } else {
                            binding.hiveRealNameVerificationErrorMessage.also { textView ->
                                textView.text = errorMessage
                                textView.isVisible = true
                            }
                        }
                    }

                    // Check button.
                    if (isChecked) {
                        // Resolves the themed attribute to a drawable resource id. resolveRefs is
                        // true, so resourceId points at the final drawable.
                        val value = TypedValue()
                        launchActivity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonCheckOn, value, true)
                        val drawable = ContextCompat.getDrawable(launchActivity, value.resourceId)
                        binding.hiveRealNameVerificationBtnCheck.setImageDrawable(drawable)
                    } else {
                        val value = TypedValue()
                        launchActivity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonCheckOff, value, true)
                        val drawable = ContextCompat.getDrawable(launchActivity, value.resourceId)
                        binding.hiveRealNameVerificationBtnCheck.setImageDrawable(drawable)
                    }

                    // Loading layout.
                    // Only ui, not active state.
                    if (!isLoading) {
                        // This block hides the loading views when idle and shows them while a
                        // request is pending.
                        binding.hiveRealNameVerificationLoading.isVisible = false
                        binding.hiveRealNameVerificationLoadingLayout.isVisible = false
                    } else {
                        binding.hiveRealNameVerificationLoading.isVisible = true
                        binding.hiveRealNameVerificationLoadingLayout.isVisible = true
                    }

                    // Active state.
                    isActive = isInputNameNotEmpty && isInputIdNoNotEmpty && isChecked && !isLoading

                    // Runs after isActive is assigned, so the base refresh sees the new value.
                    // Example: a name, an 18-character ID, the box checked and no loading give
                    // true. If any one of these fails, the result is false.
                    super.refresh()
                }
            }
        } else Logger.d(message = "[RealNameVerification] $tag - refresh, is not showing")
        // Runs whether or not the screen is showing. When it is showing, the base refresh
        // therefore runs here and again inside the UI block.
        super.refresh()
    }

    /* ============================================================================================
     * Customize Method
     * ============================================================================================*/

    fun setError(message: String, errorCode: Int) {
        // Clearing loading lets isActive become true again on the next refresh.
        isLoading = false
        // A blank message falls back to a template string in which every "%s" becomes the decimal
        // error code. For example, code 1002 puts "1002" into the text. If launchActivity is null,
        // errorMessage stays null and the error view is hidden.
        errorMessage = message.ifBlank { null } ?: launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", "$errorCode")
        refresh()
    }

    private fun onContactCustomerSupport() {
        // The listener is invoked on a later main-loop pass, after the click handling ends. If the
        // listener is not an OnNameVerificationListener, nothing happens.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnNameVerificationListener)?.onContactCustomerSupport()
        }
    }

    /* ============================================================================================
     * Override Method
     * ============================================================================================*/

    override fun onActive() {
        // Loading is set and the old error cleared before refresh. This makes the spinner appear
        // and isActive false while the request is pending.
        isLoading = true
        errorMessage = null
        // Values are sent exactly as typed, without trimming.
        val name: String = binding.hiveRealNameVerificationButtonInputName.text.toString()
        val idNo: String = binding.hiveRealNameVerificationButtonInputIdNo.text.toString()
        // The listener receives the values under the keys "name" and "idNo".
        val result = Bundle().also {
            it.putString("name", name)
            it.putString("idNo", idNo)
        }
        refresh()
        // Posting defers the listener until after this call returns. The listener therefore runs
        // after the loading state has been applied.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(result = result)
        }
    }

    override fun onClose() {
        // The current text is saved before the base close, so a later onCreate can put it back
        // into the fields.
        recentName = binding.hiveRealNameVerificationButtonInputName.text.toString()
        recentIdNo = binding.hiveRealNameVerificationButtonInputIdNo.text.toString()
        super.onClose()
    }

    override fun onSetContentView(activity: Activity, layoutResId: Int?) {
        // layoutResId is ignored, and the view always comes from the generated binding.
        binding = HiveRealNameVerificationA1NameVerificationBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Customer support button.
        binding.hiveRealNameVerificationContactCustomerSupport.setVisibleEffect(1.0f, 0.8f) {
            Logger.d(message = "[RealNameVerification] $tag - customerSupport")
            onContactCustomerSupport()
        }

        // Input name.
        binding.hiveRealNameVerificationButtonInputName.also {
            // The saved name is applied before the watcher is attached, so the restore itself does
            // not fire afterTextChanged.
            recentName?.let { recentName ->
                it.setText(recentName)
                this.recentName = null
            }
            // refresh is called only when the non-blank state flips, not on every keystroke.
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    (!s.isNullOrBlank()).also { isNotEmpty ->
                        if (isInputNameNotEmpty != isNotEmpty) {
                            isInputNameNotEmpty = isNotEmpty
                            refresh()
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            })
        }

        // Input idNo; valid only when it has 18 characters.
        binding.hiveRealNameVerificationButtonInputIdNo.also {
            recentIdNo?.let { recentIdNo ->
                it.setText(recentIdNo)
                this.recentIdNo = null
            }
            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // For example, 17 characters give false and 18 characters give true. Eighteen
                    // spaces give false because blank text is rejected first.
                    val isEmpty = s.isNullOrBlank() || s.length != 18
                    val idNoStatus = !isEmpty
                    if (isInputIdNoNotEmpty != idNoStatus) {
                        isInputIdNoNotEmpty = idNoStatus
                        refresh()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            })
        }

        // Error message.
        binding.hiveRealNameVerificationErrorMessage.isVisible = false

        // Agreement.
        fun checkButton() {
            Logger.d(message = "[RealNameVerification] $tag - checkButton()")
            // Each call flips the flag, so two taps return the box to its previous state.
            isChecked = !isChecked
            refresh()
        }
        // Both the subtitle and the check icon toggle the same isChecked flag.
        binding.hiveRealNameVerificationSubTitle.setOnClickListener {
            checkButton()
        }
        binding.hiveRealNameVerificationBtnCheck.setTouchEffect {
            checkButton()
        }

        // Loading.
        binding.hiveRealNameVerificationLoading.isVisible = false
        binding.hiveRealNameVerificationLoadingLayout.isVisible = false
        // Glide loads the animated loading drawable into the loading view. That view stays hidden
        // until refresh sees isLoading set to true.
        activity
            .let { Glide.with(it) }
            .load(R.drawable.hive_gif_loading)
            .into(DrawableImageViewTarget(binding.hiveRealNameVerificationLoading))

        // Refresh.
        refresh()

    }

}
