/*
 * Checks that start-up queues the MainService intent and shows the home screen, and that a launch
 * carrying a schedule id goes straight to that schedule's details.
 */
package com.quabeza.sheduler

import com.quabeza.sheduler.activities.MainDetailsActivity
import com.quabeza.sheduler.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsHomeAndStartsTheService() {
        // The service intent is queued before any activity launches.
        assertEquals(MainService::class.java.name, shadowOf(AppDriver.app).nextStartedService.component!!.className)
        val main = AppDriver.launch()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
        assertEquals(AppDriver.app.getString(R.string.main_screen), AppDriver.title(main))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun reminderIdOpensThatSchedulesDetails() {
        val id = AppDriver.addSheduler("Gold")
        // AppDriver.open gives the activity that the id launch started; its title is the name in
        // capitals.
        val details = AppDriver.open(AppDriver.launch(id))
        assertTrue(details is MainDetailsActivity)
        assertEquals("GOLD", AppDriver.title(details))
    }
}
