/*
 * Opens a screen for one category: start packs a Category and a String-to-String map into the
 * Intent. onCreate reads both back and shows the fragment built by
 * ChangePincodeDialogFragment.newInstance(category, params) as the whole content view. Both extras
 * are required.
 */
package uz.allplay.apptv.section.category

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.movie.details.CategoryMoviesFragment as ChangePincodeDialogFragment
import app.fragments.BaseScreenSaverActivity
import uz.allplay.base.api.model.Category

class CategoryActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        // API 33 and above use the typed getSerializableExtra overload, and older releases cast
        // the untyped result. The trailing !! throws if the extra is missing or of another type.
        val category = Build.VERSION.SDK_INT.let {
            if (it >= 33) intent.getSerializableExtra("category", Category::class.java)
            else intent.getSerializableExtra("category") as? Category
        }!!

        // The map comes back as a raw HashMap and is cast unchecked to String keys and values,
        // matching what start puts in.
        @Suppress("UNCHECKED_CAST")
        val params = Build.VERSION.SDK_INT.let {
            if (it >= 33) intent.getSerializableExtra("params", HashMap::class.java)
            else intent.getSerializableExtra("params") as? HashMap<*, *>
        }!! as HashMap<String, String>

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ChangePincodeDialogFragment.newInstance(category, params))
            .commit()
    }


    companion object CategoryLauncher {
        fun start(context: Context, category: Category, params: HashMap<String, String>) {
            val starter =
                Intent(context, CategoryActivity::class.java).apply {
                    putExtra("category", category)
                    putExtra("params", params)
                }
            context.startActivity(starter)
        }
    }
}
