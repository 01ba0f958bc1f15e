/*
 * Serializable grid dimensions; omitted fields default to four rows by five columns.
 */
package com.lorletec.nexdeck

import kotlinx.serialization.Serializable

@Serializable
data class GridSize(
    val rows: Int = 4,
    val cols: Int = 5
)
