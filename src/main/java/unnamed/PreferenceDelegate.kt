/*
 * Lets a Kotlin property read and write one SharedPreferences entry through the getValue and
 * setValue operators, with the stored type chosen by the integer kind given at construction. Reads
 * and writes use the same kind-to-type table: kinds 0, 2 and 3 use Int, kinds 4 and 9 use Boolean,
 * and kinds 1, 8, 11 to 15 and every other number use String. Each branch sets a KClass and then
 * walks one comparison chain over Boolean, Float, Int, Long, String and Double, ending in a Gson
 * JSON fallback, and the first matching class picks the SharedPreferences call. Boolean reads go
 * through the top-level getBooleanPref, and writes are made with apply. The delegate holds no
 * state beyond its four constructor values, so delegates built with the same key share one stored
 * entry.
 */
package unnamed

import android.content.SharedPreferences
import com.google.gson.Gson
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

// Property delegate backed by SharedPreferences; kind selects the type the value is stored as.
class PreferenceDelegate(
        val prefs: SharedPreferences,
        val key: String,
        val defaultValue: Any?,
        val kind: Int
) {
    /**
     * Returns the value stored under key, or defaultValue when the key is absent, typed by kind.
     * Kinds 0, 1 and 2 hand off to readInt, readString and readIntFallback, which reach the same
     * result as the inline Int or String branches. Other kinds are handled inline. The result is
     * Any?, so the property type the caller declares must match the kind, or the caller's own cast
     * fails. SharedPreferences getters throw ClassCastException when the key exists but holds
     * another type, and nothing here catches that outside the Gson branch.
     */
    operator fun getValue(thisRef: Any, property: KProperty<*>): Any? {
        // The constructor values are copied into locals once, so every inline branch below reads
        // the same default, key and preferences object.
        val fallback = defaultValue
        val prefKey = key
        val preferences = prefs
        // The when matches by value, so the order of the branches does not matter and each kind
        // reaches exactly one branch. Any number not listed falls to the else branch and is read
        // as a String.
        when(kind) {
            // Kind 0 is read as an Int by readInt, which returns the stored Int or defaultValue.
            0 -> return readInt(thisRef, property)
            // Kind 1 is read as a String by readString.
            1 -> return readString(thisRef, property)
            // Kind 2 is read as an Int by readIntFallback, with the same steps as readInt.
            2 -> return readIntFallback(thisRef, property)
            8 -> {
                // The class is set right here, so of the comparisons below only the String test
                // matches, and the read is getString with defaultValue as its default. Example:
                // for kind 8 with the key absent and defaultValue "abc", the call returns "abc".
                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    // The cast on fallback runs before any read, so a defaultValue of the wrong
                    // type throws ClassCastException even when the key is present.
                    return getBooleanPref(fallback as Boolean, preferences, prefKey)
                }
                if (valueClass == Float::class) {
                    // getFloat, getInt and getLong each return the stored number, or the cast
                    // default when the key is missing.
                    return preferences.getFloat(prefKey, fallback as Float)
                }
                if (valueClass == Int::class) {
                    return preferences.getInt(prefKey, fallback as Int)
                }
                if (valueClass == Long::class) {
                    return preferences.getLong(prefKey, fallback as Long)
                }
                if (valueClass == String::class) {
                    // getString returns the stored text, or the given default when the key is
                    // missing. The elvis throw is reached only if that result is null. A null
                    // defaultValue already fails at the cast to String, before getString is
                    // called.
                    return preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                }
                if (valueClass == Double::class) {
                    // A Double is kept as the Long holding its IEEE 754 bits and read back with
                    // Double.fromBits, because SharedPreferences has no Double type. setValue
                    // writes the same encoding with toRawBits. Example: 0.1 comes back as exactly
                    // the same Double, which a Float entry would not give.
                    return Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                }
                // Any class not matched above is read as a JSON string and parsed with Gson. A
                // missing key gives an empty string, which Gson parses to null, so the elvis
                // returns the default. Any read or parse error inside the try is caught as
                // Throwable and also returns the default.
                return try {
                    val json = preferences.getString(prefKey, "")
                    Gson().fromJson(json, String::class.java) ?: fallback
                } catch (e: Throwable) {
                    fallback
                }
            }
            // Kind 3 sets Int, so the Int test matches and getInt returns the stored Int or
            // defaultValue, which must therefore be an Int. This gives the same result as kinds 0
            // and 2.
            3 -> {
                val valueClass: KClass<*> = Int::class
                if (valueClass == Boolean::class) {
                    return getBooleanPref(fallback as Boolean, preferences, prefKey)
                }
                if (valueClass == Float::class) {
                    return preferences.getFloat(prefKey, fallback as Float)
                }
                if (valueClass == Int::class) {
                    // The default is unboxed from Any? by the cast. A Long or Double default here
                    // throws ClassCastException instead of being converted.
                    return preferences.getInt(prefKey, fallback as Int)
                }
                if (valueClass == Long::class) {
                    return preferences.getLong(prefKey, fallback as Long)
                }
                if (valueClass == String::class) {
                    return preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Int")
                }
                if (valueClass == Double::class) {
                    return Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                }
                return try {
                    val json = preferences.getString(prefKey, "")
                    // javaObjectType passes the boxed java.lang.Integer class to Gson rather than
                    // the primitive int class.
                    Gson().fromJson(json, Int::class.javaObjectType) ?: fallback
                } catch (e: Throwable) {
                    fallback
                }
            }
            // Kind 4 sets Boolean, the first class tested, so the chain stops at once and the read
            // goes through getBooleanPref with defaultValue cast to Boolean. Example: with the key
            // absent and defaultValue true, the call returns true.
            4 -> {
                val valueClass: KClass<*> = Boolean::class
                // This is one if-else expression, so the value of whichever branch runs is what
                // getValue returns.
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    // A null from getString here raises NullPointerException with this message
                    // rather than returning null.
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, Boolean::class.javaObjectType) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            // Kind 9 repeats kind 4 step for step, so both kinds read a Boolean entry the same
            // way.
            9 -> {
                val valueClass: KClass<*> = Boolean::class
                return if (valueClass == Boolean::class) {
                    // The Boolean read needs a non-null Boolean default, so a null defaultValue
                    // fails at this cast.
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, Boolean::class.javaObjectType) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            // Kinds 11 to 15 each set String and run the same chain as kind 8, so each returns
            // getString with defaultValue cast to String.
            11 -> {
                val valueClass: KClass<*> = String::class
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    // The result is the stored String, or the default String when the key is
                    // missing.
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, String::class.java) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            // This is the same String read as kind 11; only the kind number differs.
            12 -> {
                val valueClass: KClass<*> = String::class
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, String::class.java) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            // This is the same String read as kind 11; only the kind number differs.
            13 -> {
                val valueClass: KClass<*> = String::class
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, String::class.java) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            // This is the same String read as kind 11; only the kind number differs.
            14 -> {
                val valueClass: KClass<*> = String::class
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, String::class.java) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            // This is the same String read as kind 11; only the kind number differs.
            15 -> {
                val valueClass: KClass<*> = String::class
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        Gson().fromJson(json, String::class.java) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
            else -> {
                // Any kind not listed, such as 5, 6, 7, 10 or a negative number, lands here and is
                // read as a String. This matches the else branch of setValue, so unlisted kinds
                // still read back what they wrote.
                val valueClass: KClass<*> = String::class
                return if (valueClass == Boolean::class) {
                    getBooleanPref(fallback as Boolean, preferences, prefKey)
                } else if (valueClass == Float::class) {
                    preferences.getFloat(prefKey, fallback as Float)
                } else if (valueClass == Int::class) {
                    preferences.getInt(prefKey, fallback as Int)
                } else if (valueClass == Long::class) {
                    preferences.getLong(prefKey, fallback as Long)
                } else if (valueClass == String::class) {
                    // A stored non-String value under this key makes getString throw
                    // ClassCastException, which propagates to the caller.
                    preferences.getString(prefKey, fallback as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
                } else if (valueClass == Double::class) {
                    Double.fromBits(preferences.getLong(prefKey, (fallback as Double).toRawBits()))
                } else {
                    try {
                        val json = preferences.getString(prefKey, "")
                        // A new Gson is built on every call that reaches this fallback; no
                        // instance is kept on the delegate.
                        Gson().fromJson(json, String::class.java) ?: fallback
                    } catch (e: Throwable) {
                        fallback
                    }
                }
            }
        }
    }

    /**
     * Writes value under key as the type chosen by kind, using the same kind table as getValue, so
     * a later read finds the type it expects. Each branch opens an editor, puts exactly one entry
     * and calls apply. The cast on value runs before apply, so a value of the wrong type, or null,
     * throws and leaves the stored entry unchanged.
     */
    operator fun setValue(thisRef: Any, property: KProperty<*>, value: Any?) {
        val prefKey = key
        val preferences = prefs
        // Kinds map to types here exactly as in getValue: 0, 2 and 3 to Int, 4 and 9 to Boolean,
        // and all others to String.
        when(kind) {
            0 -> {
                // A new editor is opened for each write. Edits are staged in it and reach the
                // preferences only on apply at the end of the branch.
                val editor = preferences.edit()

                // Kind 0 sets Int, so only the putInt branch runs. Writing 42 stores an Int entry
                // that readInt later returns as 42.
                val valueClass: KClass<*> = Int::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    // putString replaces any earlier entry under the key. A key that held an Int
                    // before is then read as a String, so getInt on it would throw.
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    // A Double is stored as the Long of its raw bits, the form getValue decodes
                    // with Double.fromBits.
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    // Other classes are serialised to JSON with Gson and stored as a String, the
                    // form that the Gson fallback in getValue parses back.
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                // apply updates the in-memory preferences at once, so an immediate getValue sees
                // the new value. The write to disk happens in the background and reports no
                // failure.
                editor.apply()
            }
            // Kind 1 sets String, and putString stores the text as given, which pairs with
            // readString.
            1 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    // A null value fails at the cast to String here, so no null is ever stored
                    // through this branch.
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // Kind 2 stores an Int the same way as kinds 0 and 3, and readIntFallback reads it
            // back.
            2 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = Int::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    // The value must be a boxed Int. A Long such as 5L fails the cast instead of
                    // being narrowed.
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // Kind 3 writes an Int, which matches the Int read in getValue.
            3 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = Int::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // Kind 4 sets Boolean, so putBoolean runs. A value that is not a Boolean throws at the
            // cast and nothing is written.
            4 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = Boolean::class
                if (valueClass == Boolean::class) {
                    // The stored Boolean is what getBooleanPref returns on the next read for kinds
                    // 4 and 9.
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // Kind 8 stores a String, the same as kinds 1, 11 to 15 and the else branch.
            8 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    // The value is written as given, so the next getValue returns this String
                    // rather than the default.
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // Kind 9 writes a Boolean like kind 4, which matches its read.
            9 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = Boolean::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // Kinds 11 to 15 each store a String by the same steps as kind 8.
            11 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // This is the same String write as kind 11.
            12 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // This is the same String write as kind 11.
            13 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // This is the same String write as kind 11.
            14 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            // This is the same String write as kind 11.
            15 -> {
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                editor.apply()
            }
            else -> {
                // Unlisted kinds store a String, so a value that is not a String throws
                // ClassCastException here instead of being converted.
                val editor = preferences.edit()

                val valueClass: KClass<*> = String::class
                if (valueClass == Boolean::class) {
                    editor.putBoolean(prefKey, value as Boolean)
                } else if (valueClass == Float::class) {
                    editor.putFloat(prefKey, value as Float)
                } else if (valueClass == Int::class) {
                    editor.putInt(prefKey, value as Int)
                } else if (valueClass == Long::class) {
                    editor.putLong(prefKey, value as Long)
                } else if (valueClass == String::class) {
                    // The cast to String rejects a null value before putString is reached.
                    editor.putString(prefKey, value as String)
                } else if (valueClass == Double::class) {
                    editor.putLong(prefKey, (value as Double).toRawBits())
                } else {
                    val json = Gson().toJson(value)
                    editor.putString(prefKey, json)
                }

                // Without apply the staged edit is dropped and the stored value stays as it was.
                editor.apply()
            }
        }
    }

    /**
     * Reads key as an Int for kind 0. With the class set to Int, the chain reaches getInt and
     * returns the stored Int or defaultValue, which must be an Int. Example: with nothing stored
     * and defaultValue 0, the call returns 0. If a String is stored under key, getInt throws
     * ClassCastException.
     */
    private fun readInt(thisRef: Any?, property: KProperty<*>): Any? {
        val valueClass: KClass<*> = Int::class
        if (valueClass == Boolean::class) {
            return getBooleanPref(defaultValue as Boolean, prefs, key)
        }
        if (valueClass == Float::class) {
            return prefs.getFloat(key, defaultValue as Float)
        }
        if (valueClass == Int::class) {
            // The default cast comes first, so a null or non-Int defaultValue throws before getInt
            // is called.
            return prefs.getInt(key, defaultValue as Int)
        }
        if (valueClass == Long::class) {
            return prefs.getLong(key, defaultValue as Long)
        }
        if (valueClass == String::class) {
            return prefs.getString(key, defaultValue as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Int")
        }
        if (valueClass == Double::class) {
            return Double.fromBits(prefs.getLong(key, (defaultValue as Double).toRawBits()))
        }
        // A parse failure, such as text that is not a number, is caught and returns defaultValue.
        return try {
            val json = prefs.getString(key, "")
            Gson().fromJson(json, Int::class.javaObjectType) ?: defaultValue
        } catch (e: Throwable) {
            defaultValue
        }
    }
    /**
     * Reads key as an Int for kind 2, by the same steps and with the same result as readInt. A
     * default that is not an Int throws ClassCastException at the cast.
     */
    private fun readIntFallback(thisRef: Any?, property: KProperty<*>): Any? {
        val valueClass: KClass<*> = Int::class
        if (valueClass == Boolean::class) {
            return getBooleanPref(defaultValue as Boolean, prefs, key)
        }
        if (valueClass == Float::class) {
            return prefs.getFloat(key, defaultValue as Float)
        }
        if (valueClass == Int::class) {
            // Example: after setValue with 7 under kind 2, this returns 7 whatever the default is.
            return prefs.getInt(key, defaultValue as Int)
        }
        if (valueClass == Long::class) {
            return prefs.getLong(key, defaultValue as Long)
        }
        if (valueClass == String::class) {
            return prefs.getString(key, defaultValue as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Int")
        }
        if (valueClass == Double::class) {
            return Double.fromBits(prefs.getLong(key, (defaultValue as Double).toRawBits()))
        }
        return try {
            val json = prefs.getString(key, "")
            Gson().fromJson(json, Int::class.javaObjectType) ?: defaultValue
        } catch (e: Throwable) {
            defaultValue
        }
    }
    /**
     * Reads key as a String for kind 1. The chain reaches getString, so the stored text is
     * returned, or defaultValue when the key is missing. Example: with the key absent and
     * defaultValue "abc", the call returns "abc".
     */
    private fun readString(thisRef: Any?, property: KProperty<*>): Any? {
        val valueClass: KClass<*> = String::class
        if (valueClass == Boolean::class) {
            return getBooleanPref(defaultValue as Boolean, prefs, key)
        }
        if (valueClass == Float::class) {
            return prefs.getFloat(key, defaultValue as Float)
        }
        if (valueClass == Int::class) {
            return prefs.getInt(key, defaultValue as Int)
        }
        if (valueClass == Long::class) {
            return prefs.getLong(key, defaultValue as Long)
        }
        if (valueClass == String::class) {
            // defaultValue must be a non-null String, because a null default fails at the cast. A
            // stored non-String value makes getString throw ClassCastException.
            return prefs.getString(key, defaultValue as String) ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
        }
        if (valueClass == Double::class) {
            return Double.fromBits(prefs.getLong(key, (defaultValue as Double).toRawBits()))
        }
        // Errors of any kind in the JSON read are caught as Throwable and turned into
        // defaultValue.
        return try {
            val json = prefs.getString(key, "")
            Gson().fromJson(json, String::class.java) ?: defaultValue
        } catch (e: Throwable) {
            defaultValue
        }
    }
}

// Reads the Boolean stored under key, or defaultValue; the default comes first, unlike the
// SharedPreferences getters.
fun getBooleanPref(defaultValue: Boolean, prefs: SharedPreferences, key: String): Boolean =
        prefs.getBoolean(key, defaultValue)
