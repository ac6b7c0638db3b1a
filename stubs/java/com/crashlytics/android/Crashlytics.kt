// Stand-in for the Crashlytics kit, which no registry serves here: written from App's call
// Crashlytics.Builder().core(core).build(). It holds its core and reports nothing anywhere.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor(val core: CrashlyticsCore?) : Kit() {

    class Builder {
        private var core: CrashlyticsCore? = null

        fun core(core: CrashlyticsCore): Builder = apply { this.core = core }

        fun build(): Crashlytics = Crashlytics(core)
    }
}
