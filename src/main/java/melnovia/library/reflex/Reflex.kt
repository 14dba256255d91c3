/*
 * Reaches fields and methods by name through reflection, for internals that have no API. Members
 * are searched in the receiver's own class and, with findToParent, its superclasses, and are made
 * accessible. The remap parameter is kept for callers written against obfuscated servers: no
 * mapping table ships here, so names are used as written.
 */
package melnovia.library.reflex

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/** Holds the reflection extensions in its companion; with isStatic the receiver is a [Class]. */
class Reflex {

    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    companion object {

        /** Reads the field [name]; throws [NoSuchFieldException] when there is none. */
        fun <T> Any.getProperty(name: String, isStatic: Boolean = false, findToParent: Boolean = true, remap: Boolean = true): T? {
            val field = findField(this, name, isStatic, findToParent) ?: throw NoSuchFieldException(name)
            return field.get(if (isStatic) null else this) as T?
        }

        /** Reads the field [name], or gives null when there is none. */
        fun <T> Any.getPropertyOrNull(name: String, isStatic: Boolean = false, findToParent: Boolean = true, remap: Boolean = true): T? =
            findField(this, name, isStatic, findToParent)?.get(if (isStatic) null else this) as T?

        /** Calls the method [name] whose parameters take [args]; throws [NoSuchMethodException] when there is none. */
        fun <T> Any.invokeMethod(name: String, vararg args: Any?, isStatic: Boolean = false, findToParent: Boolean = true, remap: Boolean = true): T? {
            val method = findMethod(this, name, args, isStatic, findToParent) ?: throw NoSuchMethodException(name)
            return method.invoke(if (isStatic) null else this, *args) as T?
        }

        /** Calls the method [name] whose parameters take [args], or gives null when there is none. */
        fun <T> Any.invokeMethodOrNull(name: String, vararg args: Any?, isStatic: Boolean = false, findToParent: Boolean = true, remap: Boolean = true): T? =
            findMethod(this, name, args, isStatic, findToParent)?.invoke(if (isStatic) null else this, *args) as T?

        private fun classes(receiver: Any, isStatic: Boolean, findToParent: Boolean): Sequence<Class<*>> =
            generateSequence(if (isStatic) receiver as Class<*> else receiver.javaClass) { if (findToParent) it.superclass else null }

        private fun findField(receiver: Any, name: String, isStatic: Boolean, findToParent: Boolean): Field? =
            classes(receiver, isStatic, findToParent)
                .mapNotNull { type -> type.declaredFields.firstOrNull { it.name == name && Modifier.isStatic(it.modifiers) == isStatic } }
                .firstOrNull()?.apply { isAccessible = true }

        private fun findMethod(receiver: Any, name: String, args: Array<out Any?>, isStatic: Boolean, findToParent: Boolean): Method? =
            classes(receiver, isStatic, findToParent)
                .flatMap { it.declaredMethods.asSequence() }
                .firstOrNull { method ->
                    method.name == name && Modifier.isStatic(method.modifiers) == isStatic &&
                        method.parameterCount == args.size &&
                        method.parameterTypes.zip(args).all { (type, arg) ->
                            // A primitive parameter takes its boxed value, but no null.
                            if (arg == null) !type.isPrimitive else type.kotlin.javaObjectType.isInstance(arg)
                        }
                }?.apply { isAccessible = true }
    }
}
