/*
 * Keys under which an attribute descriptor's user data records JSON content and the element, key
 * and value classes of list and map fields.
 */
package com.garralin.atlas.data.vector.common.feature.sft

/**
  * AttributeDescriptor userData中描述对象类型的键
  */
object ObjectType {
  // 值为"true"时该字段内容为json
  val OptJson = "atlas.sft.attr.json"

  // list字段元素的类名
  val UserDataListType = "atlas.sft.attr.list.type"

  // map字段键、值的类名
  val UserDataMapKeyType = "atlas.sft.attr.map.key.type"

  val UserDataMapValueType = "atlas.sft.attr.map.value.type"
}
