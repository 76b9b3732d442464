/*
 * Four corner values plus MOVE; the enum carries no data.
 */
package dev.syvanex.zvonilka.feature.media

enum class CropHandle { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, MOVE }
