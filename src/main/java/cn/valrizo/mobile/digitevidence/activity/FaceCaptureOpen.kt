/*
 * A base activity whose overridable finishedRegister only prints a fixed marker line.
 */
package cn.valrizo.mobile.digitevidence.activity

import androidx.appcompat.app.AppCompatActivity

open class FaceCaptureOpen: AppCompatActivity() {
    open fun finishedRegister() {
        println("C.f()")
    }
}
