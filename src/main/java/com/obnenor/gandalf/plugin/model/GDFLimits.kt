package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.Limits

data class GDFLimits(
    val globalInterval: Double, // Интервал между показами ЛЮБЫХ ресурсов одного типа
    val sessionsInterval: Double, // Интервал между показами контента
    val interstitialInterval: Double, // Интервал между показами interstitial (объвала + интерстишел)
    val interstitialPerSession: Int, // Количество interstitial в сессии
    val impressionPerSession: Int // Количество показов в сессии
) {
     companion object {

         /**
          * Zero intervals and Int.MAX_VALUE counts place no limit. Each access builds a new
          * instance.
          */
         val empty
            get (): GDFLimits {
                return GDFLimits(
                    0.0,
                    0.0,
                    0.0,
                    Int.MAX_VALUE,
                    Int.MAX_VALUE
                )
            }
     }
}

/**
 * Each null field falls back to the same no-limit value that empty uses.
 */
internal fun Limits.getMapToGDFLimits(): GDFLimits {
    return GDFLimits(
        globalInterval ?: 0.0,
        sessionsInterval ?: 0.0,
        interstitialInterval ?: 0.0,
        interstitialsPerSession ?: Int.MAX_VALUE,
        impressionsPerSession ?: Int.MAX_VALUE
    )
}
