package cn.galritra.common.utils

import android.app.Application

/** Holds the application for the utilities that need a context. */
object AppUtil {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
