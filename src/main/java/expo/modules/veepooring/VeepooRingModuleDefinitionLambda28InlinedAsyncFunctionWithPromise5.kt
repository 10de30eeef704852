/*
 * Returns E_2.o applied to the Map class and to two p_2.c.d values, which wrap E_2.m of String and
 * of Any.
 */
package expo.modules.veepooring

import Yd.a_2

import Zd.E_2

import ge.n_2
import ge.p_2

object VeepooRingModuleDefinitionLambda28InlinedAsyncFunctionWithPromise5 : a_2 {
  override fun invoke(): n_2 = E_2.o(
    Map::class.java,
    p_2.c.d(E_2.m(String::class.java)),
    p_2.c.d(E_2.m(Any::class.java))
  )
}
