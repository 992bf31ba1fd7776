/*
 * The modes a crash report is logged with; IMPORTANT is the only one.
 */
package app.logging

enum class Mode {
    IMPORTANT
}
