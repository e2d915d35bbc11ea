/*
 * Checks the main screen under Robolectric: the tab row's titles in their order, that the pager
 * opens on index 2 (the Press tab), that selecting the table and settings destinations shows
 * fragments of the expected types, and that the info dialogs appear only at the first of two
 * launches.
 */
package de.sytevia.tifosi

import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import de.sytevia.tifosi.fragment.SectionSettingsFragment
import de.sytevia.tifosi.fragment.TableFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {

    @Test
    fun opensOnPressNewsAndTheBottomNavigationSwitchesScreens() {
        val activity = launch().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Highlights", "League", "Press", "Instagram", "Twitter", "Facebook", "YouTube"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.pager).currentItem)

        activity.select(R.id.tableFragment).fragment<TableFragment>()
        activity.select(R.id.sectionSettingsFragment).fragment<SectionSettingsFragment>()
    }

    @Test
    fun theInfoDialogsAppearOnceEver() {
        launch()
        // A second activity is set up after the first launch; if it showed the info dialogs again,
        // the count below would be above 2.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is AlertDialog })
    }
}
