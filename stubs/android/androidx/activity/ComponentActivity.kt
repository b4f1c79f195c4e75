// Stand-in for androidx.activity.ComponentActivity (an Android-only artifact): a plain Activity.
package androidx.activity

open class ComponentActivity : android.app.Activity()
