/*
 * Calls a public method of obj by name through reflection, choosing the overload from each param's
 * Class and passing the paired values; empty params selects the zero-argument overload.
 */
package com.garralin.atlas.common.reflect

import com.garralin.atlas.common.utils.CollectionUtils

object InvokeProxy {
  /**
   * 通过反射调用成员方法
   *
   * @param obj
   * @param methodName
   * @param params
   * @return
   */
  def method(obj: Any, methodName: String, params: Seq[(AnyRef, Class[_])]): Any = {
    val clz = obj.getClass
    if (CollectionUtils.isEmpty(params)) {
      val method = clz.getMethod(methodName)
      method.setAccessible(true)
      method.invoke(obj)
    } else {
      val method = clz.getMethod(methodName, params.map(_._2): _*)
      method.setAccessible(true)
      method.invoke(obj, params.map(_._1): _*)
    }
  }
}
