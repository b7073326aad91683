// Stand-in for the host product's UserOS: the operating system of the user's browser.
package jetbrains.mps.webr.runtime.util

enum class UserOS { MACINTOSH }
