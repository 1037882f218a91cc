// Stand-in for Chaquopy's com.chaquo.python.PyObject: a Python value held by GraalPy.
package com.chaquo.python

import org.graalvm.polyglot.Value

class PyObject(private val value: Value) {
    /** Calls the attribute `name` with `args`; None comes back as null, as in Chaquopy. */
    fun callAttr(name: String, vararg args: Any?): PyObject? =
        value.invokeMember(name, *args).let { if (it.isNull) null else PyObject(it) }

    override fun toString() = value.toString()
}
