/*
 * Holds a playlist's title, url and image strings, all mutable.
 */
package valnorex.android.startmusicandnavigation.model

data class PlayList(var title: String, var url: String, var image: String)
