package info.obvobex.lib.log

/**
 * Implemented by a context (the application or an activity) that gives the library a logger.
 */
interface LogModule {
    val logger: Logger

    interface Logger {
        fun w(message: String)
    }
}
