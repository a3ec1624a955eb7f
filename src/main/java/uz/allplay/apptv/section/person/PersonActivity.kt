/*
 * Shows a person's details. start puts the Person under "person", and onCreate reads it back,
 * keeps it in the person field and hosts PersonDetailsFragment for it in the content area.
 */
package uz.allplay.apptv.section.person

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.person.PersonDetailsFragment
import uz.allplay.base.api.model.Person

class PersonActivity : BaseScreenSaverActivity() {

    companion object Launcher{
        /** The companion itself, for callers that name it "launcher". */
        val launcher: Launcher get() = this
        fun start(context: Context, person: Person) {
            val i = Intent(context, PersonActivity::class.java)
            i.putExtra("person", person)
            context.startActivity(i)
        }
    }

    /**
     * Assigned only in onCreate; because it is lateinit, reading it before then throws.
     */
    private lateinit var person: Person

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This local shadows the field. The !! makes the extra required, so creation throws if it
        // is missing or not a Person.
        val person = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("person", Person::class.java)
        } else {
            intent.getSerializableExtra("person") as? Person
        }!!
        this.person = person

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, PersonDetailsFragment.newInstance(person))
            .commit()

    }

}
