/*
 * Holds an app's name and path with a mutable selection flag.
 */
package valnorex.android.startmusicandnavigation.model

data class InstalledApp(var name: String, var path: String, var selected : Boolean)
