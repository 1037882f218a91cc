// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: the app's context, whose
// class loader the stand-in Python looks up the app's classes in.
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)
