/*
 * Lists the two screen orientations, landscape and portrait, as enum constants.
 */
package com.taptap.sdk.moment.model

enum class Orientation {
    LANDSCAPE,
    PORTRAIT,
}
