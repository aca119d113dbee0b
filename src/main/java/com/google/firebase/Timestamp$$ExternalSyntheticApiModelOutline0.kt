/*
 * Static helpers that construct a TracingConfig.Builder or a DelegateLastClassLoader, plus two
 * empty methods; @JvmStatic lets JVM callers invoke them without the object instance.
 */
package com.google.firebase

import android.webkit.TracingConfig
import dalvik.system.DelegateLastClassLoader

object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    /**
     * Shares its name with the builder factory above; only the two-argument parameter list tells
     * callers which overload they get.
     */
    @JvmStatic
    fun m(
        dexPath: String?,
        parent: ClassLoader?
    ): DelegateLastClassLoader {
        return DelegateLastClassLoader(dexPath, parent)
    }

    // Intentionally empty.
    @JvmStatic
    fun m_2() {
    }

    // Intentionally empty.
    @JvmStatic
    fun `m$1`() {
    }
}
