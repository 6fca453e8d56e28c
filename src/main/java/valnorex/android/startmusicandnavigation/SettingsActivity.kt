/*
 * Lists every installed package by its visible label and shows them in a RecyclerView through
 * MyAdapter, with packages from the navigators list first. Tapping a row stores that package name
 * in the "StartMusicNavi" preferences under "secondApp" and then closes the screen.
 */
package valnorex.android.startmusicandnavigation

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import valnorex.android.startmusicandnavigation.model.InstalledApp

class SettingsActivity : AppCompatActivity() {

    private lateinit var myDataset : List<InstalledApp>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView
    /**
     * These package names are the ones sorted to the top of the list.
     */
    private val navigators:ArrayList<String> = arrayListOf("ru.yandex.yandexnavi"
    , "com.spotify.music", "com.google.android.apps.maps"
        , "com.waze", "com.sygic.aura", "com.mapfactor.navigator", "net.osmand"
    , "com.mapswithme.maps.pro")

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_main)
        val onClick = object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The row's layout position is used as an index into myDataset, which is the same
                // list the adapter shows, in the same order.
                val pos = recyclerView.getChildLayoutPosition(v!!)
                val app: InstalledApp = myDataset[pos]
                Toast.makeText(this@SettingsActivity, app.name, Toast.LENGTH_LONG).show()

                // При выборе приложения записываем его путь в параметры
                val sharedPref: SharedPreferences = getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE)
                // commit() writes synchronously, so the choice is saved before finish() closes the
                // screen.
                sharedPref.edit().putString("secondApp", app.path).commit()
                finish()
            }

        }

        val packageManager :PackageManager = getPackageManager()
        // Flag 0 asks for basic package info only; the label is loaded below from applicationInfo.
        var mApps = packageManager.getInstalledPackages(0)
        var apps = mApps.map{
            InstalledApp(
            it.applicationInfo.loadLabel(packageManager).toString(),
            it.packageName, false
        )
        }

        // navigators first, then by name
        myDataset = apps.toList().sortedWith(compareBy<InstalledApp>({ navigator(it.path) }, {it.name}))
        // use a linear layout manager
        viewManager = LinearLayoutManager(this)

        // specify an viewAdapter
        viewAdapter = MyAdapter(myDataset, onClick)

        recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = viewManager

                // specify an viewAdapter
                adapter = viewAdapter
            }
    }
    /**
     * Gives the first sort key. For example, "net.osmand" gets -1 and sorts ahead of any unlisted
     * package, whatever its name. Packages with the same key are then ordered by label.
     */
    private fun navigator(path: String) : Int{
        return if(navigators.contains(path)) -1 else 1
    }


}
