/*
 * Reads a required Section from the "section" extra, using the typed lookup on API 33 and later,
 * and shows it in SectionFragment over the whole content area.
 */
package uz.allplay.apptv.section.movie

import android.os.Build
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.movie.details.SectionFragment
import uz.allplay.base.api.model.Section

class ProviderActivity : BaseScreenSaverActivity() {

    companion object Launcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("section", Section::class.java)
        } else {
            intent.getSerializableExtra("section") as? Section
        }!!
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SectionFragment.newInstance(provider))
            .commit()
    }

}
