// Stand-in for the host product's HostedAutoUnloadRestrictor: a module's say in whether an idle hosted instance may be
// unloaded.
package jetbrains.youtrack.api.hosted

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}
