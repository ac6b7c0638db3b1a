// Stand-in for the Crashlytics core, which no registry serves here: written from App's call
// CrashlyticsCore.Builder().disabled(flag).build(). It only holds the flag; nothing is reported.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {

    class Builder {
        private var disabled = false

        fun disabled(disabled: Boolean): Builder = apply { this.disabled = disabled }

        fun build(): CrashlyticsCore = CrashlyticsCore(disabled)
    }
}
