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
   * Groups names by base name into (lower-case suffix -> name) maps and keeps the groups holding
   * every one of suffixes. E.g. roads.SHP, roads.shx, a.txt with suffixes shp, shx give
   * roads -> (shp -> roads.SHP, shx -> roads.shx).
   */
  def filterSimpleNameSuffixContain(names: Seq[String], suffixes: Seq[String]): Map[String, Map[String, String]] = {
    names.filter(name => FilenameUtils.getExtension(name).nonEmpty)
      .groupBy(FilenameUtils.getBaseName)
      .mapValues(group => group.map(name => FilenameUtils.getExtension(name).toLowerCase -> name).toMap)
      .filter { case (_, suffixMap) => suffixes.forall(suffix => suffixMap.contains(suffix.toLowerCase)) }
  }
}
