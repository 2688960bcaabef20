package com.quabeza.sheduler.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The launcher entry. It opens MainActivity, handing on the schedule "ID" that a reminder's tap
 * gives, and closes.
 */
class StartLogo : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val main = Intent(this, MainActivity::class.java)
        main.putExtra("ID", intent.getLongExtra("ID", 0))
        startActivity(main)
        finish()
    }
}
