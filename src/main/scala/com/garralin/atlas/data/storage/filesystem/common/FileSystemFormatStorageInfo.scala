/*
 * What the file stores (shapefile, File Geodatabase) share on a file system: _canProcess accepts
 * the file system's storage format when a storage path is given and keeps the parameters, with the
 * storage root under the key the file-system helpers read; the DAO factory is picked by that format.
 */
package com.garralin.atlas.data.storage.filesystem.common

import com.garralin.atlas.data.common.storage.AtlasStorageInfo

trait FileSystemFormatStorageInfo extends AtlasStorageInfo {
  this: FileSystemStorageInfo[_] =>

  protected var storageParams: Map[String, String]

  override def _canProcess(params: Map[String, String]): Boolean = {
    val canProcess = params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(_getStorageName.equalsIgnoreCase) &&
      params.contains(AtlasStorageInfo.STORAGE_PATH)
    if (canProcess) {
      storageParams = params ++ _storagePathParams(params(AtlasStorageInfo.STORAGE_PATH))
    }
    canProcess
  }

  protected def _storagePathParams(storagePath: String): Map[String, String] =
    Map(FileSystemStorageInfo.STORAGE_PATH -> storagePath)

  def _getDaoFactoryParams(): Map[String, String] = Map(AtlasStorageInfo.STORAGE_FORMAT -> _getStorageName)
}
