/*
 * Server reply with the current and next lesson, each nullable, plus flags.
 */
package net.lormeza.studieren.data

data class CurrentNextResponse(
    val current: LessonDto?,
    val next: LessonDto?,
    val has_class_today: Boolean,
    val show_notification: Boolean
)
