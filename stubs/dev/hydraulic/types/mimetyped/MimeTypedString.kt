/*
 * Stand-in for the maker's own dev.hydraulic.types.mimetyped.MimeTypedString, which is not published.
 * It holds only what UserError calls: a CharSequence of the text, tagged with its MIME type.
 */
package dev.hydraulic.types.mimetyped

class MimeTypedString(val text: String, val mimeType: String) : CharSequence by text {
    override fun toString(): String = text

    companion object {
        @JvmStatic
        fun markdown(text: String): MimeTypedString = MimeTypedString(text, "text/markdown")
    }
}
