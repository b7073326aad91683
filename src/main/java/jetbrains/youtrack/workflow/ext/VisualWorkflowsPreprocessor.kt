/*
 * Brings the visual workflow model in a package distribution up to date and regenerates its rule
 * scripts inside pooled Graal JS contexts. Every context built by newContext has each transformer
 * script and the compiler bound in its JS global scope, so transform and compileAndReplace rely on
 * running inside runInContext, which preprocess supplies. preprocess passes the model through the
 * transformers in list order, compiles the result together with an API description into a
 * rule-name-to-source map, and builds a new distribution from those scripts plus model.json. A
 * missing, unchanged or uncompilable model leaves the distribution as it was.
 */
package jetbrains.youtrack.workflow.ext

import javax.annotation.PostConstruct

import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.scripts.internals.runInContext
import jetbrains.youtrack.scripts.loader.InMemoryPackageEntry
import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.PackageDistributionPreprocessor
import jetbrains.youtrack.scripts.persistent.GraalContextPoolImpl
import jetbrains.youtrack.scripts.persistent.getRequiredGraalContext
import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.scripts.restricted.ScriptSourceProvider
import jetbrains.youtrack.scripts.sandbox.Logger
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Preprocessor that migrates visual workflow models and compiles them into JS rules
 */
@Service
class VisualWorkflowsPreprocessor : ScriptingContextFactory(), PackageDistributionPreprocessor {

    companion object : KLogging()

    /**
     * The pool is given this factory, whose newContext override installs the transformer and
     * compiler bindings.
     */
    val contextPool = GraalContextPoolImpl(this, 10)

    /**
     * List of file names which are JS scripts that mutate the workflows model.
     * Scripts are executed sequentially, each of them accepts a model 'json' string
     * and returns it transformed.
     * The order is important.
     */
    open val transformerScriptFileNames =
        listOf(
            "migration1_numericIDs.js",
            "migration2_entityPickerInterface.js",
            "migration3_placeholdersToReferences.js",
            "migration4_changeIssueFieldValueInterface.js",
            "migration5_updateCheckDateParams.js"
        )

    @Autowired
    override lateinit var scriptSourceProvider: ScriptSourceProvider

    /**
     * generator.js runs after a prelude that declares self as an empty object, so the script can
     * attach VWECompiler to it. The trailing expression self.VWECompiler.compile becomes the eval
     * result, and it is stored as the global compile that compileAndReplace calls.
     */
    private fun evalCompilerFile(context: Context) {
        // language=JavaScript
        val source = context.javaClass.classLoader
                .getResourceAsStream("modelTransformerScripts/generator.js").use {
                    it.readAllBytes().toString(Charsets.UTF_8)
                }
                .let {
                    "let self = {};\n$it\n" +
                            "self.VWECompiler.compile;"
                }

        val result = context.eval("js", source)
        context.getBindings("js").putMember("compile", result)

    }

    /**
     * The function is bound under the file name without .js, so migration1_numericIDs.js is bound
     * as migration1_numericIDs, the same key that transform derives from the list.
     */
    private fun evalTransformerFile(context: Context, fileName: String) {
        val source = context.javaClass.classLoader
                .getResourceAsStream("modelTransformerScripts/$fileName").use {
                    it.readAllBytes().toString(Charsets.UTF_8)
                }
        //Get functional object as a result of the scripts' eval. script files are functional expressions
        val exportedFunction = context.eval("js", source)
        //put the exported object into JS bindings for further access from Java side
        context.getBindings("js").putMember(fileName.removeSuffix(".js"), exportedFunction)
    }

    /**
     * Each transformer gets the output of the last step that produced a string. A step that throws
     * or returns a non-string is logged and skipped, so the next step gets the earlier model. If
     * every step fails or changes nothing, the input is returned as it was, which preprocess
     * treats as no change.
     */
    fun transform(originalModel: String, packageName: String): String {
        var previousStepModel = originalModel
        transformerScriptFileNames.forEach loopOnScripts@{
            val name = it.removeSuffix(".js")
            logger.debug { "Invoking $name" }
            // Reads the binding from the current Graal context, which newContext filled, so this
            // call only works inside a runInContext block.
            val transformer = getRequiredGraalContext().getBindings("js").getMember(name)
            val transformedModel = try {
                transformer.execute(previousStepModel)
            } catch (t: Throwable) {
                logger.error(t, VisualWorkflowsPreprocessorTransformTransformedClosure1x1(name, packageName))
                // Labelled return only moves on to the next script; transform itself keeps
                // running.
                return@loopOnScripts
            }
            if (!transformedModel.isString) {
                logger.error(VisualWorkflowsPreprocessorTransformClosure1x2(name, packageName))
            } else {
                val asString = transformedModel.asString()
                if (previousStepModel == asString) {
                    logger.debug(VisualWorkflowsPreprocessorTransformClosure1x3(name))
                } else {
                    previousStepModel = asString
                }
            }
        }
        return previousStepModel
    }

    /**
     * produces map rule name -> rule script source
     */
    fun compileAndReplace(name: String, model: String): Map<String, String>? {
        // The API description is read from the classpath on every call and passed to the compiler
        // as its second argument.
        val apiDescriptionJson = this.javaClass.classLoader
                .getResourceAsStream("jetbrains/youtrack/workflow/api/apiDescription.json").use {
                    it.readAllBytes().toString(Charsets.UTF_8)
                }

        val compile = getRequiredGraalContext().getBindings("js").getMember("compile")
        val compilationResult = try {
            compile.execute(model, apiDescriptionJson)
        } catch (t: Throwable) {
            logger.error(t) { "Error invoking compiler on $name" }
            return null
        }
        // Each member key of the compiler result is a rule name. If any value is not a JS string,
        // the whole result is rejected with null, so a partial rule set is never returned.
        val compiledRuleNames = compilationResult.memberKeys
        val nonStrings = compiledRuleNames.filter { !compilationResult.getMember(it).isString }
        if (nonStrings.isNotEmpty()) {
            logger.error { """$name update failed. Rules ${nonStrings.joinToString()} .Rule scripts were not correctly translated from the visual model. Skipping""" }
            return null
        }
        return compiledRuleNames.map {
            it to compilationResult.getMember(it).toString()
        }.toMap()
    }

    @Override
    override fun preprocess(pkgDistribution: PackageDistribution): PackageDistribution {
        // A distribution without a model source is passed through untouched.
        if (pkgDistribution.modelSource == null) {
            return pkgDistribution
        }
        val name = pkgDistribution.manifest.name
        val model = pkgDistribution.modelSource?.bodyAsString
            ?: run {
                logger.error { "$name contains an empty model" }
                return pkgDistribution
            }
        return runInContext(contextPool) {
            logger.debug { "Processing model in $name" }
            val transformedModel = transform(model, name)
            logger.debug { "Done processing model in $name" }
            logger.debug { "Running model translation into scripts in $name" }
            val translatedScripts = compileAndReplace(name, transformedModel)
            logger.debug { "Done processing $name" }
            //Entries are replaced only when the model was transformed and compiled successfully
            if (transformedModel != model && translatedScripts != null) {
                val now = systemTimeService.now
                val scriptPackageEntries =
                    translatedScripts.map { (key, value) ->
                        val scriptName = "$key.js"
                        // A regenerated script keeps the updated time of the existing entry with
                        // the same name, so rule onCreate keeps the time of onCreate.js. Only
                        // scripts with no matching entry get the current time.
                        InMemoryPackageEntry(
                            scriptName,
                            pkgDistribution.packageEntries.firstOrNull { it.name == scriptName }?.updated
                                ?: now,
                            value
                        )
                    }
                val modelPackageEntry = InMemoryPackageEntry(
                        "model.json",
                        pkgDistribution.modelSource?.updated ?: now,
                        transformedModel
                    )
                // The new distribution holds only the generated scripts and model.json; no other
                // entry of the original package is copied into it.
                PackageDistribution(pkgDistribution.manifest, scriptPackageEntries + modelPackageEntry)
            } else {
                pkgDistribution
            }
        }
    }

    @PostConstruct
    fun setup() {
        // The class shutter is fetched by bean name from ServiceLocator once Spring has
        // constructed the bean.
        classShutter = ServiceLocator.getBean("workflowClassShutter") as ScriptingClassShutter
    }

    /**
     * The $$logger global exposes a get function that returns a Logger. The transformers are
     * evaluated in list order, and the compiler is evaluated after them, before the context is
     * handed out.
     */
    override fun newContext(): Context {
        //Transformer scripts and the compiler are bound to the global scope of the new context
        val context = super.newContext()
        val bindings = context.getBindings("js")
        context.also { ctx ->
            bindings.putMember("\$\$logger", ProxyObject.fromMap(mapOf(
                    "get" to ProxyExecutable { Logger("script_name", ctx.javaClass) }
            )))
        }
        transformerScriptFileNames.forEach {
            this.evalTransformerFile(context, it)
        }
        //Compiler script compiling the new model into scripts
        this.evalCompilerFile(context)
        return context
    }

}
