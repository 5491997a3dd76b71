/*
 * Single shared Runner, created when RunnerHolder is first accessed.
 */
package app.evrira

object RunnerHolder {
    val instance: Runner = Runner()
}
