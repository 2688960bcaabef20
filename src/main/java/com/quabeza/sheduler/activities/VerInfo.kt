/*
 * A screen that shows the app version, opens a mail composer to the contact address and runs an
 * update check that only waits and reports. onCreate sets up the toolbar with an up arrow, fills
 * the version label and attaches the email click handler. AppVer is shared by the label and the
 * email subject. checkUpdate shows a progress bar, then a CountDownTimer closes it and shows a
 * toast. The toolbar's up arrow and the back key both leave through onBackPressed, which adds a
 * slide animation.
 */
package com.quabeza.sheduler.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.quabeza.sheduler.R
import com.quabeza.sheduler.httpcall.HttpCall
import com.quabeza.sheduler.httpcall.UpdateApp
import com.quabeza.sheduler.utils.Global
import com.quabeza.sheduler.utils.GlobalMethods

class VerInfo : AppCompatActivity() {

    private var global: Global? = null

    private var GM: GlobalMethods? = null
    private var alert: AlertDialog? = null

    private var httpCallPost: HttpCall? = null
    private var updateApp: UpdateApp? = null
    private var AppVer = ""
    private var link: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ver_info)

        val toolbar = findViewById<Toolbar>(R.id.toolbarAppInfoAct)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.information_about_the_app)

        AppVer = "1.97"

        val textView = findViewById<TextView>(R.id.NumVerText)
        textView.text = AppVer

        // The cast throws ClassCastException if the application object is not a Global.
        if (global == null) {
            global = applicationContext as Global // получение глобального класа
        }
        GM = GlobalMethods(this)

        val contactView = findViewById<TextView>(R.id.contactText)
        contactView.setOnClickListener(View.OnClickListener {
            // The recipient is whatever the contact view displays, so editing that text changes
            // where mail goes.
            val addressURI = Uri.parse(
                    "mailto:" + contactView.text.toString())
            val emailIntent = Intent(
                    android.content.Intent.ACTION_SENDTO, addressURI)
            // The subject carries the version shown on this screen.
            emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    resources.getString(R.string.request_from_geofinder) + AppVer)
            startActivity(emailIntent)
        })
    }

    //////////проверка обновления////////////////////////////////////////////
    fun checkUpdate(view: View) {
        // Without a network nothing happens: no progress bar and no message.
        if (GM!!.isNetworkAvailable) {
            // убираем проверку и показываем типа ладно находитесь на последней версии

            GM!!.progresBarStart(
                    resources.getString(R.string.str_actualization),
                    5 * 60 * 1000, true, this
            )

            // Interval and total are both 3000 ms, so onFinish runs once after three seconds. It
            // always reports the latest version, because no request is sent.
            object : CountDownTimer(3000, 3000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    GM!!.progressBarStop()
                    GM!!.makeToast(resources.getString(R.string.currently_have_the_latest_version_of_the_app))
                }
            }.start()


        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                // Routing through onBackPressed gives the up arrow the same exit animation as the
                // back key.
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // This is called after super.onBackPressed so the slide animation replaces the default one
        // for this exit.
        this.overridePendingTransition(
                R.anim.slide_fadein_left,
                R.anim.slide_fadeout_left
        )
        this.finish()
    }
}
