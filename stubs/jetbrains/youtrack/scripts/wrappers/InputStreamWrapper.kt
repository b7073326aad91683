// Stand-in for the host product's view of a binary content from scripts: a stream.
package jetbrains.youtrack.scripts.wrappers

import java.io.FilterInputStream
import java.io.InputStream

class InputStreamWrapper(stream: InputStream) : FilterInputStream(stream)
