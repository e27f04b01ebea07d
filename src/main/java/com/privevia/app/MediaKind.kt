/*
 * Kind of media a pending capture will produce: photo or video.
 */
package com.privevia.app

enum class MediaKind {
    Photo,
    Video
}
