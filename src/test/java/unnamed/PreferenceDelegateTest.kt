/*
 * Checks under Robolectric that PreferenceDelegate returns its default while the key is absent and
 * writes through SharedPreferences under the constructor key. It also checks that properties with
 * different kind codes in one group share a single stored value.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceDelegateTest {
    private val prefs: SharedPreferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    // A caller's class, with two properties delegated under one key.
    class Settings(prefs: SharedPreferences, key: String, default: Any?, kind: Int, otherKind: Int) {
        var first by PreferenceDelegate(prefs, key, default, kind)
        var second by PreferenceDelegate(prefs, key, default, otherKind)
    }

    /**
     * For each kind code, pairs a delegate of that kind with one of kinds[0]. With default 5,
     * written 7 and kinds 0, 2, 3, each round reads 5, writes 7, then sees 7 through both
     * properties.
     */
    private fun assertJob(default: Any, written: Any, vararg kinds: Int) {
        for (kind in kinds) {
            // Clearing each round keeps the previous kind's write from hiding the default.
            prefs.edit().clear().commit()
            val settings = Settings(prefs, "pref", default, kind, kinds[0])
            assertEquals(default, settings.first)
            settings.first = written
            assertEquals(written, settings.first)
            assertEquals(written, settings.second)
        }
    }

    @Test
    fun intKindsReadDefaultAndShareOneStoredInt() = assertJob(5, 7, 0, 2, 3)

    @Test
    fun stringKindsReadDefaultAndShareOneStoredString() =
            assertJob("none", "dark", 1, 8, 11, 12, 13, 14, 15, 42)

    @Test
    fun booleanKindsReadDefaultAndShareOneStoredBoolean() = assertJob(true, false, 4, 9)

    @Test
    fun storesUnderTheConstructorKeyNotThePropertyName() {
        val settings = Settings(prefs, "volume", 0, 0, 0)
        settings.first = 3
        assertEquals(3, prefs.getInt("volume", 0))
        // The property name must never become a storage key.
        assertEquals(false, prefs.contains("first"))
    }

    @Test
    fun wrongTypeAndNullWritesThrow() {
        prefs.edit().clear().putString("pref", "text").commit()
        val numbers = Settings(prefs, "pref", 0, 0, 0)
        val texts = Settings(prefs, "pref", "", 1, 1)
        // Reading an int-kind delegate over a stored string is expected to fail.
        assertThrows(ClassCastException::class.java) { numbers.first }
        assertThrows(NullPointerException::class.java) { texts.first = null }
        // The rejected null write must leave the stored text untouched.
        assertEquals("text", texts.first)
    }
}
