/*
 * Stand-in for expo-modules-core's module definition DSL: the builder parts that the two modules
 * use (Name, Events, OnCreate, OnDestroy, Function and AsyncFunction in the arities they use) and
 * the definition it builds. An AsyncFunction whose last parameter is a Promise settles it itself;
 * any other AsyncFunction is settled by ModuleHolder with its returned value.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.typeOf

class ModuleDefinitionData(
  val name: String,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, FunctionDefinition>,
)

/** body takes the JavaScript arguments, followed by the Promise when takesPromise is set. */
class FunctionDefinition(val async: Boolean, val takesPromise: Boolean, val body: (Array<Any?>) -> Any?)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) { this.name = name }
  /** ModuleHolder hands on every event that the module sends, so the names need no record. */
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  @PublishedApi internal inline fun <reified P> isPromise() = typeOf<P>().classifier == Promise::class

  @PublishedApi internal fun add(name: String, async: Boolean, takesPromise: Boolean, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, takesPromise, body)
  }

  // Not generic, so that a lambda with no parameters takes this overload rather than the one of (P0).
  fun Function(name: String, body: () -> Any?) = add(name, false, false) { body() }
  inline fun <reified P0, reified R> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, false) { a -> body(a[0] as P0) }
  inline fun <reified P0, reified P1, reified R> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, false) { a -> body(a[0] as P0, a[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified R> Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, false, false) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, false) { body() }
  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, isPromise<P0>()) { a -> body(a[0] as P0) }
  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, isPromise<P1>()) { a -> body(a[0] as P0, a[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, reified R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, true, isPromise<P2>()) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    add(name, true, isPromise<P4>()) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }

  fun build() = ModuleDefinitionData(name, onCreate, onDestroy, functions.toMap())
}

@Suppress("FunctionName")
inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
