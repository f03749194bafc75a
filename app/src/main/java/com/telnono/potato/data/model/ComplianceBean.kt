/*
 * Holds two optional URLs; either may be null, so callers must check.
 */
package com.telnono.potato.data.model

data class ComplianceBean(
    val userUrl: String?,
    val privacyUrl: String?
)
