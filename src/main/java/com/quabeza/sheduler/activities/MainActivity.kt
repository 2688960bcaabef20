package com.quabeza.sheduler.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.quabeza.sheduler.R
import com.quabeza.sheduler.fragments.HomeFragment

/**
 * Holds the three list screens. Home comes first and reads the "ID" extra from this activity's
 * intent; the others slide in from the side.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, HomeFragment()).commit()
        }
    }

    /** Moves forward: the new screen comes in from the right. */
    fun loadFragmentBottom(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
                .replace(R.id.fragment_container, fragment)
                .commit()
    }

    /** Moves back: the new screen comes in from the left. */
    fun loadFragmentBottomRight(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_fadein_left, R.anim.slide_fadeout_left)
                .replace(R.id.fragment_container, fragment)
                .commit()
    }
}
