/*
 * Mutable holder pairing a request-issued flag with an optional result string.
 */
package gov.syrotor.cspro.engine

class WebMessageResult(var requestIssued: Boolean, var result: String?) {

    companion object {
        const val QuestionText  = 1
        const val ViewFunction  = 2
        const val HtmlDialog    = 3
    }
}
