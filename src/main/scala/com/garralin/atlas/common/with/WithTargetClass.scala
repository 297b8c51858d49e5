/*
 * Lets callers hand a value to a function typed as C instead of writing instanceof checks; input
 * that fails the match throws NotSupportException.
 */
package com.garralin.atlas.common.`with`

import com.garralin.atlas.common.error.NotSupportException

import scala.reflect.ClassTag

/**
 * @note 避免像Java那样，大量instanceof XXX进行类型判断
 */
class WithTargetClass[C] {
  def apply[U, T](u: U, fn: C => T)(implicit tag: ClassTag[C]): T = {
    u match {
      case clazz: C => fn(clazz)

      case _ =>
        val errorMsg = s"不支持当前输入的类型 " + u.getClass.getSimpleName
        throw NotSupportException(errorMsg, level = 4)
    }
  }
}

object WithTargetClass{
  def apply[C] = new WithTargetClass[C]
}
