// Stand-in for AndroidX's androidx.appcompat.app.AppCompatActivity, which no registry here serves.
// MainActivity calls only members that android.app.Activity already has.
package androidx.appcompat.app

/**
 * Extends Activity directly, unlike AndroidX's, which builds on FragmentActivity.
 */
open class AppCompatActivity : android.app.Activity()
