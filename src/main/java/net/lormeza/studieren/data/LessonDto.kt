/*
 * One lesson from the server; times are strings, and the last four fields are nullable.
 */
package net.lormeza.studieren.data

data class LessonDto(
    val start: String,
    val end: String,
    val subject: String,
    val room: String?,
    val teacher: String?,
    val lektie: String?,
    val note: String?
)
