/*
 * Opens SettingsActivity through MainActivity's onSettings and checks its app list: known
 * navigators come first, then the rest sorted by label. Tapping a row toasts its label, stores its
 * package as secondApp and finishes the activity.
 */
package valnorex.android.startmusicandnavigation

import android.content.Context
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @After
    fun tearDown() = Device.shutdown()

    @Test
    fun listsNavigatorsFirstThenByLabelAndSavesTheTappedApp() {
        Device.install("org.zed", "Zed")
        Device.install("com.waze", "Waze")
        Device.install("org.alpha", "Alpha")
        Device.install("net.osmand", "OsmAnd")
        // onSettings works with a null view; runStarted turns the intent it started into the
        // activity.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().onSettings(null)
        Device.runStarted()
        val settings = Device.activities.single() as SettingsActivity
        val list = settings.findViewById<RecyclerView>(R.id.my_recycler_view)
        // associateBy keeps the on-screen order, so the keys list labels top to bottom.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.recycle_text_view).text.toString() }
        val labels = rows.keys.toList()
        // The two navigator labels lead, and every label after them, including other installed
        // apps, is in sorted order.
        assertEquals(listOf("OsmAnd", "Waze"), labels.take(2))
        assertEquals(labels.drop(2).sorted(), labels.drop(2))
        assertTrue(labels.containsAll(listOf("Alpha", "Zed")))
        rows.getValue("Waze").performClick()
        assertEquals("Waze", ShadowToast.getTextOfLatestToast())
        assertEquals("com.waze", settings.getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE).getString("secondApp", null))
        assertTrue(settings.isFinishing)
    }
}
