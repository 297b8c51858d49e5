/*
 * A range of numbers from startNumber (inclusive) to endNumber (exclusive), as the partition
 * parameters write them.
 */
package com.garralin.atlas.common.utils.number

/**
 * @note 数值范围
 */
case class NumberRange[T](startNumber: T, endNumber: T)
