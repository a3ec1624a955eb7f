package uz.allplay.apptv.section.misc

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.tabs.TabLayout

/**
 * TabLayout for D-pad screens: a tab that gains focus becomes the selected tab.
 */
class LeanbackTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TabLayout(context, attrs) {

    override fun addTab(tab: Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        tab.view.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !tab.isSelected) tab.select()
        }
    }
}
