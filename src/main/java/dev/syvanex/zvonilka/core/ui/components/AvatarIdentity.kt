package dev.syvanex.zvonilka.core.ui.components

import androidx.compose.ui.graphics.Color

import java.util.Locale

/**
 * The avatar identity rules: which initial a name gets and which palette slot an id lands in.
 */
object AvatarIdentity {
    /**
     * Stable palette slot for [userId], derived from the id rather than the name.
     */
    fun colorIndex(userId: String, paletteSize: Int): Int =
        Math.floorMod(userId.hashCode(), paletteSize)

    /** Resolves [colorIndex] straight to a colour so callers cannot diverge on the policy. */
    fun color(userId: String, palette: List<Color>): Color =
        palette[colorIndex(userId, palette.size)]

    /** First meaningful glyph (letter or digit) of [nickname], uppercased; "?" when nothing qualifies. */
    fun letter(nickname: String): String {
        var i = 0
        while (i < nickname.length) {
            // Walks by code point so a surrogate pair is never split; e.g. an emoji is skipped
            // whole.
            val cp = nickname.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) {
                // Locale.ROOT keeps the result the same on every device locale.
                return String(Character.toChars(cp)).uppercase(Locale.ROOT)
            }
            i += Character.charCount(cp)
        }
        // Also returned for an empty nickname or one made only of symbols and spaces.
        return "?"
    }
}
