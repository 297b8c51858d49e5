/*
 * File-name tests by suffix (the extension without its dot, any letter case), and grouping of
 * file names that share a base name.
 */
package com.garralin.atlas.common.utils

import org.apache.commons.io.FilenameUtils

/**
 * @note 文件工具类
 */
object FileUtils {

  def isSuffixWith(path: String, suffixes: Seq[String]): Boolean = {
    val extension = FilenameUtils.getExtension(path)
    suffixes.exists(_.equalsIgnoreCase(extension))
  }

  def filterSuffixWith(paths: Seq[String], suffixes: Seq[String]): Seq[String] = {
    paths.filter(path => isSuffixWith(path, suffixes))
  }

  /**
   * Groups names by base name, in any letter case, into (lower-case suffix -> name) maps, keeps
   * the groups holding every one of suffixes and keys each by the base name of its first suffix's
   * file. E.g. Roads.SHP, roads.shx, a.txt with suffixes shp, shx give
   * Roads -> (shp -> Roads.SHP, shx -> roads.shx).
   */
  def filterSimpleNameSuffixContain(names: Seq[String], suffixes: Seq[String]): Map[String, Map[String, String]] = {
    names.filter(name => FilenameUtils.getExtension(name).nonEmpty)
      .groupBy(name => FilenameUtils.getBaseName(name).toLowerCase)
      .values
      .map(group => group.map(name => FilenameUtils.getExtension(name).toLowerCase -> name).toMap)
      .filter(suffixMap => suffixes.forall(suffix => suffixMap.contains(suffix.toLowerCase)))
      .map(suffixMap => FilenameUtils.getBaseName(suffixMap(suffixes.head.toLowerCase)) -> suffixMap)
      .toMap
  }
}
