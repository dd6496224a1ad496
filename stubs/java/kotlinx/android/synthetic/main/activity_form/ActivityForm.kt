// Stands in for the kotlin-android-extensions output kotlinx.android.synthetic.main.activity_form
// (a compiler plugin that no longer exists): the views of activity_form, each found by id.
package kotlinx.android.synthetic.main.activity_form

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import info.obvobex.formslib.R

val Activity.mPager: ViewPager2 get() = findViewById<ViewPager2>(R.id.mPager)!!
val Activity.btnNext: Button get() = findViewById<Button>(R.id.btnNext)!!
val Activity.btnPrev: Button get() = findViewById<Button>(R.id.btnPrev)!!
val Activity.mainProgress: ProgressBar get() = findViewById<ProgressBar>(R.id.mainProgress)!!
val Activity.txtMainProgress: TextView get() = findViewById<TextView>(R.id.txtMainProgress)!!
