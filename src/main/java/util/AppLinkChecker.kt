/*
 * Tells whether a web link is an Android intent URI, judged only by its prefix.
 */
package util

class AppLinkChecker {
    companion object {
        /**
         * An "intent:" link names an app to open, and Intent.parseUri(url, URI_INTENT_SCHEME) reads it.
         */
        fun isAppLink(url: String): Boolean = url.startsWith("intent:")
    }
}
