/*
 * Checks that the settings file named by a system property takes over from the template, how final
 * entries, system properties and file entries rank, and how the AtlasParams helpers fall back from
 * the given parameters to the settings and then to a default. The first test reads its settings
 * through a freshly loaded copy of the project's classes, so that they start from the new
 * properties.
 */
package com.garralin.atlas.common.config

import java.net.{URL, URLClassLoader}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.params.AtlasParams
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.mutable

class ConfigLoaderTest {

  /**
   * ConfigLoader.Config is computed once per class loader, so the project's classes are loaded
   * afresh here, after atlas.config.file is set.
   */
  private def freshProjectLoader(): ClassLoader = {
    // A known resource is found and its relative path is cut off, which gives the class-path root;
    // the new loader then reads the same classes and resources.
    val classes: URL = classOf[ConfigLoaderTest].getClassLoader.getResource("com/garralin/atlas/atlas-site.xml.template")
    val root = new URL(classes.toString.stripSuffix("com/garralin/atlas/atlas-site.xml.template"))
    new URLClassLoader(Array(root), getClass.getClassLoader) {
      override def loadClass(name: String, resolve: Boolean): Class[_] = getClassLoadingLock(name).synchronized {
        // Project classes are defined child-first by this loader so their state starts afresh,
        // while every other class goes to the parent. The lock and findLoadedClass keep a class
        // from being defined twice.
        if (!name.startsWith("com.garralin.")) super.loadClass(name, resolve)
        else Option(findLoadedClass(name)).getOrElse(findClass(name))
      }
    }
  }

  @Test
  def settingsFileOverridesTemplate(@TempDir dir: Path): Unit = {
    val file = dir.resolve("atlas-site.xml")
    Files.write(file,
      """<configuration>
        |  <property><name>atlas.data.manager.config</name><value>other</value></property>
        |  <property><name>atlas.data.vector.precision.meter</name><value>0.01</value><final>true</final></property>
        |  <property><name>atlas.test.empty</name><value/></property>
        |</configuration>""".stripMargin.getBytes(StandardCharsets.UTF_8))
    val settings = Seq(ConfigLoader.ATLAS_CONFIG_FILE_PROP -> file.toString,
      "atlas.data.vector.precision.meter" -> "5", "atlas.vector.algorithm.tolerance.enable" -> "true")
    // The properties must be set before the classes load, and the finally block clears them so
    // that later tests do not see them.
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    try {
      // The class is reached by reflection because it differs from the one the test itself loaded;
      // getProperty is called as the static forwarder on the class whose name drops the $.
      val properties = freshProjectLoader().loadClass(AtlasSystemProperties.getClass.getName.stripSuffix("$"))
      def get(key: String): String = properties.getMethod("getProperty", classOf[String]).invoke(null, key).asInstanceOf[String]

      assertEquals("other", get("atlas.data.manager.config"))
      // This key is not in the file, so its value comes from the template.
      assertEquals("standalone", get(AtlasSystemProperties.ATLAS_FRAMEWORK))
      // a final entry beats the system property, which beats any other entry
      assertEquals("0.01", get("atlas.data.vector.precision.meter"))
      assertEquals("true", get("atlas.vector.algorithm.tolerance.enable"))
      // An entry with an empty value reads as null.
      assertEquals(null, get("atlas.test.empty"))
    } finally {
      settings.foreach { case (k, _) => System.clearProperty(k) }
    }
  }

  @Test
  def paramsFallBackToSettingsThenDefault(): Unit = {
    val result = mutable.Map[String, String]()
    // " num " is trimmed to "num". The framework key, absent from the map, takes its settings
    // value instead of the default. The absent key takes the default 20000. A blank value under
    // putOrConfigValue adds nothing.
    AtlasParams.putOrConfigDefaultValue(Map("mode" -> " num "), "mode", result, "m", "x")
    AtlasParams.putOrConfigDefaultValue(Map.empty, AtlasSystemProperties.ATLAS_FRAMEWORK, result, "f", "x")
    AtlasParams.putOrConfigDefaultValue(Map.empty, "atlas.test.absent", result, "d", "20000")
    AtlasParams.putOrConfigValue(Map("blank" -> " "), "blank", result, "b")
    assertEquals(Map("m" -> "num", "f" -> "standalone", "d" -> "20000"), result.toMap)
    // An empty value makes putNotNullValue throw NotFoundException.
    assertThrows(classOf[NotFoundException], () => AtlasParams.putNotNullValue(Map("k" -> ""), "k", result, "k"))
  }
}
