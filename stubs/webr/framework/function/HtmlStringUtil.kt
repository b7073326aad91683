// Stand-in for the host product's older web framework's HTML escaping of text.
package webr.framework.function

object HtmlStringUtil {
    fun html(text: String?): String = text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
