/*
 * Builds a map from property name to (value, final flag) out of XML configuration files. A
 * template bundled on the classpath is read first, then an optional file named by a system
 * property overrides it. Read or parse failures are logged and give an empty map.
 */
package com.garralin.atlas.common.config

import java.io.{File, FileInputStream, InputStream}

import javax.xml.parsers.SAXParserFactory

import com.garralin.atlas.common.log.LazyLogging

import scala.util.Try
import scala.util.control.NonFatal
import scala.xml.XML

object ConfigLoader extends LazyLogging {
  val ATLAS_CONFIG_FILE_PROP = "atlas.config.file"
  private val EmbeddedConfigFile = "com/garralin/atlas/atlas-site.xml.template"

  /**
   * Computed once on first access, so the system property must be set before then; with ++, a key
   * present in both maps takes the external file's value.
   */
  lazy val Config: Map[String, (String, Boolean)] = {
    val nConfig = loadConfig(getClass.getClassLoader.getResourceAsStream(EmbeddedConfigFile))
    if (System.getProperty(ATLAS_CONFIG_FILE_PROP) != null) {
      nConfig ++ loadConfig(System.getProperty(ATLAS_CONFIG_FILE_PROP))
    } else {
      nConfig
    }
  }

  def loadConfig(input: InputStream): Map[String, (String, Boolean)] = {
    // getResourceAsStream returns null for a missing classpath resource, which becomes an empty
    // map.
    if (input == null) {
      Map.empty
    } else {
      try {
        logger.info(s"Loading config: $EmbeddedConfigFile")
        loadConfig(input, EmbeddedConfigFile)
      } catch {
        case NonFatal(e) =>
          logger.warn(s"Error reading config file at: $EmbeddedConfigFile", e)
          Map.empty
      }
    }
  }

  def loadConfig(path: String): Map[String, (String, Boolean)] = {
    // A missing or unreadable file is logged and gives an empty map, like a parse failure.
    val input = try new FileInputStream(new File(path)) catch {
      case NonFatal(e) =>
        logger.warn(s"Error reading config file at: $path", e)
        null
    }
    if (input == null) {
      Map.empty
    } else {
      try {
        logger.info(s"Loading config: $path")
        loadConfig(input, path)
      } catch {
        case NonFatal(e) =>
          logger.warn(s"Error reading config file at: $path", e)
          Map.empty
      } finally {
        input.close()
      }
    }
  }

  def loadConfig(input: InputStream, path: String): Map[String, (String, Boolean)] = {
    // external entities and DTDs are not resolved
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val xml = XML.withSAXParser(factory.newSAXParser()).load(input)
    // The descendant search collects property elements nested anywhere under any configuration
    // element.
    val properties = xml \\ "configuration" \\ "property"
    // parse each property as a key-value pair to include in our config
    properties.flatMap { prop =>
      val pair = Try {
        val key = (prop \ "name").text
        val value = (prop \ "value").text
        // parseBoolean is true only for "true" in any letter case; a missing final element gives
        // empty text and so false.
        val isFinal = java.lang.Boolean.parseBoolean((prop \ "final").text)
        key -> (value, isFinal)
      }
      if (pair.isFailure) {
        logger.warn(s"Unable to load property from: $path\n$prop", pair.failed.get)
      }
      // Properties whose value text is empty, e.g. <value/>, are dropped; among duplicate names,
      // toMap keeps the later one.
      pair.toOption.filter { case (_, (v, _)) => v != null && v.nonEmpty }
    }.toMap
  }
}
