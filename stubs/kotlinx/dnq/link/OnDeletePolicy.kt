// Stand-in for the host product's link deletion policies.
package kotlinx.dnq.link

/**
 * An enum here; in the library these are objects of a sealed class that also has per-type and
 * per-entity failure policies.
 */
enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
