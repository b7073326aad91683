/*
 * Drives the Truffle CPU sampler of the workflow scripting engine and renders the sampled data as
 * JSON text. startProfiling must run first: until it does, the sampler field is null, getProfiling
 * reports false, and both dump and stop throw IllegalStateException. The sampler is kept in a
 * volatile field, so a start from one thread is seen by status, dump and stop calls from other
 * threads. dump builds the JSON top-down: printSamplingJson writes one entry per context,
 * perContextData writes one entry per thread, and getSamplesRec walks each thread's call tree,
 * using sourceSectionToJSON for code locations.
 */
package jetbrains.youtrack.workflow.maintenance

import com.oracle.truffle.api.TruffleContext
import com.oracle.truffle.api.source.SourceSection
import com.oracle.truffle.tools.profiler.CPUSampler
import com.oracle.truffle.tools.profiler.CPUSamplerData
import com.oracle.truffle.tools.profiler.ProfilerNode
import org.graalvm.shadowed.org.json.JSONArray
import org.graalvm.shadowed.org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import org.springframework.stereotype.Component

@LocalScoped
@Component
open class WorkflowProfiler(private val workflowContextFactory: ScriptingContextFactory) {

    /**
     * Once set, the field is never cleared, so after stop the sampler and its data are still
     * reachable by dump, while getProfiling turns false because isCollecting does.
     */
    @Volatile
    private var sampler: CPUSampler? = null

    fun getProfiling(): Boolean {
        return sampler?.isCollecting ?: false
    }

    fun startProfiling() {
        // Each call looks the sampler up again and re-enables collection, so calling start twice
        // only re-assigns the field.
        val sampler = CPUSampler.find(workflowContextFactory.engine)
        sampler.setCollecting(true)
        this.sampler = sampler
    }

    /**
     * The name has minute resolution, so two dumps within the same minute get the same file name.
     */
    fun getFileName() = "workflow-snapshots-${SimpleDateFormat("yyyy-MM-dd-HH-mm").format(Date())}.json"

    fun dump(): String {
        val sampler = sampler ?: throw IllegalStateException("profiling is not started")
        this.sampler = sampler
        val stream = ByteArrayOutputStream()
        val printStream = PrintStream(stream)
        val data = sampler.data
        printSamplingJson(printStream, data)
        // Both the PrintStream and toString use the platform default charset.
        return stream.toString()
    }

    fun stop(clear: Boolean?) {
        val sampler = sampler ?: throw IllegalStateException("profiling is not started")
        sampler.setCollecting(false)
        // A null flag counts as false; without clearing, the collected data stays available to
        // later dumps.
        if (clear ?: false) sampler.clearData()
    }

    /**
     * Never returns null despite the nullable type: a null section gives an empty object, and the
     * language and path keys are added only when present.
     */
    open fun sourceSectionToJSON(sourceSection: SourceSection?): JSONObject? {
        val sourceSectionJson = JSONObject()
        if (sourceSection != null) {
            val source = sourceSection.source
            if (source != null) {
                if (source.language != null) {
                    sourceSectionJson.put("language", source.language.toString())
                }
                val path = source.path
                if (path != null) {
                    sourceSectionJson.put("path", path)
                }
            }
            sourceSectionJson.put("source_name", sourceSection.source.name)
            sourceSectionJson.put("start_line", sourceSection.startLine)
            sourceSectionJson.put("end_line", sourceSection.endLine)
            sourceSectionJson.put("start_column", sourceSection.startColumn)
            sourceSectionJson.put("end_column", sourceSection.endColumn)
        }
        return sourceSectionJson
    }

    private fun printSamplingJson(out: PrintStream, data: Map<TruffleContext, CPUSamplerData>) {
        val output = JSONObject()
        // The tool and version fields are fixed constants written into the header and are not read
        // from the sampler.
        output.put("tool", "cpusampler")
        output.put("version", "0.5.0")
        val contexts = JSONArray()
        // The context keys are dropped, so contexts in the output are told apart only by their
        // order in the array.
        for (samplerData in data.values) {
            contexts.put(perContextData(samplerData))
        }
        output.put("contexts", contexts)
        out.println(output)
    }

    private fun perContextData(samplerData: CPUSamplerData): JSONObject {
        val output = JSONObject()
        output.put("sample_count", samplerData.samples)
        output.put("period", samplerData.sampleInterval)
        // Always true, because getSamplesRec writes self_hit_times for every node.
        output.put("gathered_hit_times", true)
        val profile = JSONArray()
        val threadData = samplerData.threadData
        for ((key, value) in threadData.entries) {
            val perThreadProfile = JSONObject()
            perThreadProfile.put("thread", key.toString())
            perThreadProfile.put("samples", getSamplesRec(value))
            profile.put(perThreadProfile)
        }
        output.put("profile", profile)
        return output
    }

    /**
     * Recursion depth equals call-tree depth, and a node without children gets an empty children
     * array.
     */
    private fun getSamplesRec(nodes: Collection<ProfilerNode<CPUSampler.Payload>>): JSONArray {
        val samples = JSONArray()
        for (node in nodes) {
            val sample = JSONObject()
            sample.put("root_name", node.rootName)
            sample.put("source_section", sourceSectionToJSON(node.sourceSection))
            val payload = node.payload
            sample.put("hit_count", payload.hitCount)
            sample.put("self_hit_count", payload.selfHitCount)
            sample.put("self_hit_times", payload.selfHitTimes)
            // Tier arrays are indexed by tier number; with three tiers, self_tier_count holds
            // [tier 0, tier 1, tier 2] self counts.
            val selfTierCount = IntArray(payload.numberOfTiers)
            for (i in selfTierCount.indices) {
                selfTierCount[i] = payload.getTierSelfCount(i)
            }
            sample.put("self_tier_count", selfTierCount)
            // Same layout as self_tier_count, but filled with total counts from getTierTotalCount
            // instead of self counts.
            val tierCount = IntArray(payload.numberOfTiers)
            for (i in tierCount.indices) {
                tierCount[i] = payload.getTierTotalCount(i)
            }
            sample.put("tier_count", tierCount)
            val children = node.children
            sample.put("children", getSamplesRec(children))
            samples.put(sample)
        }
        return samples
    }
}
