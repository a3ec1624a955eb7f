/*
 * A numeric, password-style edit text for a four-digit PIN. The init block sets the input type,
 * limits the length with a LengthFilter and adds a text watcher. After each edit, text of exactly
 * ITEM_COUNT characters goes to the stored completion listener, so a listener set later still gets
 * the next complete code.
 */
package uz.allplay.apptv.util

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat

/**
 * PIN entry field: digits only, at most ITEM_COUNT of them. When the last digit is typed the
 * completion listener gets the whole code. The line colour tints the field's underline.
 */
class OtpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var completionListener: TextCallback? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(ITEM_COUNT))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // This fires on each edit that leaves four characters, so deleting a digit and
                // retyping it calls the listener again; with no listener nothing happens.
                if (s != null && s.length == ITEM_COUNT) completionListener?.accept(s.toString())
            }
        })
    }

    fun setOtpCompletionListener(listener: TextCallback?) {
        completionListener = listener
    }

    /**
     * The lambda is wrapped in a TextCallback, so both setters share one field and the later call
     * wins.
     */
    fun setOtpCompletionListener(listener: (String) -> Unit) {
        completionListener = object : TextCallback {
            override fun accept(text: String) = listener(text)
        }
    }

    fun setLineColor(color: Int) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }

    companion object {
        private const val ITEM_COUNT = 4
    }
}
