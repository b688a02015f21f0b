package com.ixronex.oriko.network.dto

/**
 * Backend [type] field is an uppercased string (IMAGE/FILE/VOICE/VIDEO_NOTE/VIDEO).
 * Unknown values deserialize to [FILE] via [AttachmentTypeSerializer].
 */
enum class AttachmentType(val wireValue: String) {
    /**
     * Renaming a constant leaves the wire format unchanged; only wireValue is matched.
     */
    IMAGE("IMAGE"),
    FILE("FILE"),
    VOICE("VOICE"),
    VIDEO_NOTE("VIDEO_NOTE"),
    VIDEO("VIDEO"),
}
