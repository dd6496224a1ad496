// Stands in for the kotlin-android-extensions output kotlinx.android.synthetic.main.activity_login
// (a compiler plugin that no longer exists): the views of activity_login, each found by id.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import info.obvobex.surveyapp.R

val Activity.edtClient: EditText get() = findViewById<EditText>(R.id.edtClient)!!
val Activity.edtUser: EditText get() = findViewById<EditText>(R.id.edtUser)!!
val Activity.edtPassword: EditText get() = findViewById<EditText>(R.id.edtPassword)!!
val Activity.btnLogin: Button get() = findViewById<Button>(R.id.btnLogin)!!
val Activity.txtServer: TextView get() = findViewById<TextView>(R.id.txtServer)!!
val Activity.progressLogin: ProgressBar get() = findViewById<ProgressBar>(R.id.progressLogin)!!
