/*
 * Immutable limited-time-offer settings, constructible only inside this module.
 */
package com.obnenor.gandalf.model

class LtoContext internal constructor(
        val triggers: List<Trigger>,
        val spots: List<Spot>,
        val tag: LtoTag,
        val duration: Long,
        val startsAt: Long?,
        val endsAt: Long?,
        val activationDelay: Long,
        val activationLimit: Int?
)
