/*
 * The library's start: loads a vector layer the way a caller does, prints what the registry
 * answers about it, and saves it to a target store, or copies it straight from the source store to
 * the target store.
 *
 *   AtlasExample <format> <url> [key=value ...] [save|copy <format> <url> [key=value ...]]
 *
 * format is a store format (geojson, shapefile, filegdb, jdbc); url goes into the data URL
 * parameter, the key=value pairs are further load or save parameters. An inline GeoJSON url
 * clob:@file or blob:@file reads the FeatureCollection from that file (blob: gzip, then Base64).
 */
package com.garralin.atlas.example

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, DataManager}
import com.garralin.atlas.dataset.vector.standalone.runnable.RunningTaskInfo
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic.RichAtlasVectorStatistic
import org.apache.commons.codec.binary.Base64
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

object AtlasExample {

  def main(args: Array[String]): Unit = {
    val split = args.indexWhere(a => a == "save" || a == "copy")
    val (source, target) = if (split < 0) (args.toSeq, Seq()) else (args.take(split).toSeq, args.drop(split).toSeq)
    if (source.length < 2 || (target.nonEmpty && target.length < 3)) {
      System.err.println("usage: AtlasExample <format> <url> [key=value ...] [save|copy <format> <url> [key=value ...]]")
      sys.exit(1)
    }
    // A failed save leaves the writers' pool running, so the program ends itself on an error.
    try run(source, target) catch {
      case t: Throwable =>
        System.err.println(s"failed: $t")
        sys.exit(2)
    } finally {
      // Apache SIS's own shutdown hook would run after a launcher such as exec:java has closed the
      // class loader, so its disposal tasks run here.
      org.apache.sis.system.Shutdown.stop(getClass)
    }
  }

  private def run(source: Seq[String], target: Seq[String]): Unit = {
    val (format, params) = (source.head, toParams(source.tail))

    if (target.headOption.contains("copy")) {
      val executor = Executors.newFixedThreadPool(Runtime.getRuntime.availableProcessors())
      val taskInfo = RunningTaskInfo()
      try {
        VectorStandaloneDataApi.transformData(format, params, null, target(1), toParams(target.drop(2)), null,
          executor, taskInfo)
      } finally executor.shutdown()
      println(s"copied: ${taskInfo.getProcessInfo()}")
      return
    }

    val name = AtlasDataName("example", "layer")
    VectorStandaloneDataApi.loadVectorData(name, None, format, params)
    printInfo(name)

    if (target.nonEmpty) {
      VectorStandaloneDataApi.saveVectorData(name, None, target(1), toParams(target.drop(2)))
      println(s"saved: ${getCount(name)}")
    }
  }

  private def printInfo(name: AtlasDataName): Unit = {
    val tag = AtlasDataTag(name, None)
    println(s"name: $name")
    println(s"count: ${getCount(name)}")
    println(s"crs: ${DataManager.getCrsString(tag)}")
    println(s"fields: ${DataManager.getFieldInfo(tag).map(f => f.fieldName + ":" + f.fieldType).mkString(", ")}")
    println(s"default geometry: ${DataManager.getDefaultGeomField(tag)}")
    println(s"boundary: ${DataManager.getBoundary(tag)}")
  }

  // The dataset's count statistic, else the counts its storage reported for the source types.
  private def getCount(name: AtlasDataName): String = {
    val dataSet = DataManager.get[Envelope, String, SimpleFeature](name, None)._1
    val sourceCounts = Option(dataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema].getSimpleFeatureTypes()).toSeq.flatten.map(_.getCount)
    val count = dataSet match {
      case statistic: AtlasVectorStatistic => statistic.getCountStat
      case _ => None
    }
    count.orElse(if (sourceCounts.nonEmpty && sourceCounts.forall(_.isDefined)) Some(sourceCounts.flatten.sum) else None)
      .map(_.toString).getOrElse("unknown")
  }

  private def toParams(args: Seq[String]): Map[String, String] = {
    Map(AtlasDataParams.DATA_URL -> toUrl(args.head)) ++ args.tail.map(kv => {
      val index = kv.indexOf('=')
      kv.substring(0, index) -> kv.substring(index + 1)
    })
  }

  private def toUrl(url: String): String = {
    if (url.startsWith("clob:@")) {
      "clob:" + new String(Files.readAllBytes(Paths.get(url.substring(6))), StandardCharsets.UTF_8)
    } else if (url.startsWith("blob:@")) {
      val bytes = new ByteArrayOutputStream()
      val gzip = new GZIPOutputStream(bytes)
      gzip.write(Files.readAllBytes(Paths.get(url.substring(6))))
      gzip.close()
      "blob:" + Base64.encodeBase64String(bytes.toByteArray)
    } else url
  }
}
