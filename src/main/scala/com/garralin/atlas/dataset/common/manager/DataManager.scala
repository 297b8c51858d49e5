/*
 * Keeps an in-process registry of loaded datasets, each keyed by a tag made of a data name plus a
 * label map. Every operation is routed through one implementation chosen at startup: the companion
 * object picks it once through ServiceLoader and forwards its static calls to it. The trait holds
 * two concurrent maps that must stay in step. dataSet maps each tag to its dataset, and
 * dataNameIndex maps a name to its label maps and tags, which is what name lookups search.
 * Registration rewrites a tag's labels before the tag becomes a key, and each add, removal or
 * rename is mirrored into a storage graph of nodes and edges.
 */
package com.garralin.atlas.dataset.common.manager

import java.util
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentMap

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.{ExistException, NotFoundException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.dataset.common.category.TableDS
import org.apache.commons.lang3.StringUtils
import org.json4s.{DefaultFormats, Formats}
import org.json4s.jackson.Serialization

import scala.collection.JavaConverters._

/**
 * Used as the key of both registry maps. Case-class equals and hashCode include labelOptions, so
 * this var must reach its final value before the tag is stored; put rewrites it for exactly that
 * reason.
 */
case class AtlasDataTag(atlasDataName: AtlasDataName, var labelOptions:Option[Map[String,String]]) {
  /**
   * Writes the whole tag, name and labels, as a JSON object using json4s default formats.
   */
  def serialize(): String = {
    implicit val formats: Formats = DefaultFormats
    Serialization.write(this)
  }
}

case class FieldInfo(fieldName:String,fieldType:String)

case class AtlasDataRelation(labelOptions:Option[Map[String,String]])

object DataManager{
  val REGISTER_TIME = "atlas.data.register.time"

  val DATA_TYPE = "atlas.data.type"

  object DataType{
    val VECTOR = "vector"
    val RASTER = "raster"
    val NORMAL = "normal"
    val TABLE = "table"
    val GRAPH = "graph"
  }

  object DataDesc{
    val BOUNDARY = "atlas.data.boundary"
    val CRS = "atlas.data.crs"
    val DEFAULT_GEOMETRY = "atlas.data.default.geometry.field"
    val OID_FIELDS = "atlas.data.oid.fields"
  }

  // 标记数据集唯一性
  val IDENTITY_SUFFIX = "atlas.data.identity.suffix"

  val DATA_MANAGER_CONFIG = "atlas.data.manager.config"
  /**
   * Resolved once, when the object first initializes, so a missing config entry or implementation
   * makes that first access fail. Being a var, it can be replaced later, and every forwarder below
   * reads it at call time.
   */
  var dataManager:DataManager = getDataManager

  private def getDataManager: DataManager = {
    val dataManagerOpt = AtlasSystemProperties.getProperty(DATA_MANAGER_CONFIG)
    if (dataManagerOpt == null) {
      throw new NotFoundException("没有在配置文件中找到配置项:" +
        DATA_MANAGER_CONFIG)
    }

    val framework = AtlasSystemProperties.getFramework

    // ServiceLoader builds implementations lazily as the iterator advances, and find stops at the
    // first one whose canProcess accepts the configured value and framework, so later candidates
    // are never constructed.
    val dataManagers: ServiceLoader[DataManager] = ServiceLoader.load(classOf[DataManager])
    val iterator: util.Iterator[DataManager] = dataManagers.iterator()
    val dmOpt = iterator.asScala.find(x => x.canProcess(Map(
      DATA_MANAGER_CONFIG -> dataManagerOpt,
      AtlasSystemProperties.ATLAS_FRAMEWORK -> framework)))
    dmOpt.getOrElse(throw new NotFoundException("未找到DataManager的实现类!"))
  }

  def register[Q, R, T](atlasDataSet: AtlasDataSet[Q, R, T], labelOptions:Option[Map[String, String]]): Unit = {
    dataManager.register(atlasDataSet,labelOptions)
  }

  def unregister[Q,R,T](atlasDataName: AtlasDataName,
                        matchLabelOptions:Option[Map[String,String]]): Unit = {
    dataManager.unregister(atlasDataName,matchLabelOptions)
  }

  def unregister[Q,R,T](atlasDataName: AtlasDataName,
                        matchLabelOptions:Option[Map[String,String]],
                        deleteIfRelated:Boolean): Unit = {
    dataManager.unregister(atlasDataName,matchLabelOptions,deleteIfRelated)
  }

  /**
   * Besides the registry removal, this clears lock entries for the identity suffix, because lock
   * names are built from labels and would otherwise outlive the data they guarded.
   */
  def unregister[Q,R,T](matchLabelOptions:Option[Map[String,String]]): Unit = {
    dataManager.unregister(matchLabelOptions)
    // Release the layer locks that end with the identity suffix
    if (matchLabelOptions.exists(_.contains(IDENTITY_SUFFIX))){
      // Takes a snapshot of the lock names, then removes each one ending with an underscore and the
      // suffix, ignoring case; for suffix s1 this removes both ns_roads_s1 and roads_s1, the names
      // getViewName builds for that suffix, and keeps roads_xs1.
      val lockKeys = dataManager.layerLocks.keySet().asScala.toArray
      val identitySuffix = matchLabelOptions.get(IDENTITY_SUFFIX)
      lockKeys.filter(StringUtils.endsWithIgnoreCase(_,"_"+identitySuffix))
        .foreach(x=> dataManager.layerLocks.remove(x))
    }

  }

  def get[Q,R,T](atlasDataName: AtlasDataName,
                 matchLabelOptions:Option[Map[String,String]]): (AtlasDataSet[Q,R,T],Option[Map[String,String]]) = {
    dataManager.get(atlasDataName,matchLabelOptions)
  }

  def rename(atlasDataName: AtlasDataName,
             matchLabelOptions:Option[Map[String,String]], newName:AtlasDataName): Unit = {
    dataManager.rename(atlasDataName,matchLabelOptions,newName)
  }

  /**
   * The view name is built from the caller's labels, not the registered ones. computeIfAbsent
   * stores the name as its own value, so every caller asking for the same view name receives the
   * identical String instance from the map, which makes it usable as a shared lock object.
   */
  def getCurrentDataLock(atlasDataName: AtlasDataName,labelOptions:Option[Map[String,String]]):String = {
    val identityName = getViewName(AtlasDataTag(atlasDataName, labelOptions))
    dataManager.layerLocks.computeIfAbsent(identityName,k=>k)
  }

  /**
   * Returns null rather than throwing when the name and labels do not resolve to exactly one tag.
   */
  def getDataTag(atlasDataName: AtlasDataName, matchLabelOptions:Option[Map[String,String]]): AtlasDataTag = {
    dataManager.getMatchDataTag(atlasDataName,matchLabelOptions)
  }

  def addRelation(fatherDataName: AtlasDataName,fatherMatchLabel:Option[Map[String,String]],
                  atlasDataName: AtlasDataName, labelOptions:Option[Map[String,String]],
                  dataRelationOption:Option[Map[String,String]]): Unit = {
    dataManager.addRelation(fatherDataName,fatherMatchLabel,atlasDataName,labelOptions,
      dataRelationOption)
  }

  def getDataRelation(fatherDataName: AtlasDataName,fatherMatchLabel:Option[Map[String,String]],
                      atlasDataName: AtlasDataName, labelOptions:Option[Map[String,String]]): Option[Map[String,String]] = {
    dataManager.getDataRelation(fatherDataName,fatherMatchLabel,atlasDataName,labelOptions)
  }

  def getPreDataTag(atlasDataName:AtlasDataName,
                    labelOptions:Option[Map[String,String]]): Seq[AtlasDataTag] = {
    dataManager.getPreDataTag(atlasDataName,labelOptions)
  }

  def getBehDataTag(atlasDataName:AtlasDataName,
                    labelOptions:Option[Map[String,String]]): Seq[AtlasDataTag] = {
    dataManager.getBehDataTag(atlasDataName,labelOptions)
  }

  def getAllDataRelation(atlasDataName:AtlasDataName,
                         labelOptions:Option[Map[String,String]]): Seq[AtlasDataTagPair] = {
    dataManager.getAllDataRelation(atlasDataName,labelOptions)
  }

  /**
   * Joins namespace, local name and identity suffix with underscores: namespace ns, name roads and
   * suffix s1 give ns_roads_s1; without a namespace the result is roads_s1; with isAddIdentity
   * false it is ns_roads.
   */
  def getViewName(atlasDataTag: AtlasDataTag, isAddIdentity:Boolean = true): String = {
    val sb = StringBuilder.newBuilder
    if(StringUtils.isNotEmpty(atlasDataTag.atlasDataName.nameSpace)){
      sb.append(atlasDataTag.atlasDataName.nameSpace).append("_")
    }

    sb.append(atlasDataTag.atlasDataName.localName)

    if (isAddIdentity){
      if (atlasDataTag.labelOptions.isDefined &&
        atlasDataTag.labelOptions.get.contains(DataManager.IDENTITY_SUFFIX)){
        // The separator is added whenever the suffix key is present, so an empty suffix value
        // still yields a trailing underscore, as in roads_.
        sb.append("_")
        val suffix = atlasDataTag.labelOptions.get.apply(DataManager.IDENTITY_SUFFIX)
        if (StringUtils.isNotEmpty(suffix)){
          sb.append(suffix)
        }
      }
    }

    sb.toString()
  }

  def persistData(atlasDataName: AtlasDataName,
                  labelOptions:Option[Map[String,String]]): Unit = {
    dataManager.persistData(atlasDataName,labelOptions)
  }

  def unPersistData(atlasDataName: AtlasDataName,
                    labelOptions:Option[Map[String,String]]): Unit = {
    // To unpersist the data
    dataManager.unPersistData(atlasDataName,labelOptions)
  }


  def getCrsString(atlasDataTag: AtlasDataTag): String = {
    dataManager.getCrsString(atlasDataTag)
  }

  def getDefaultGeomField(atlasDataTag: AtlasDataTag): String = {
    dataManager.getDefaultGeomField(atlasDataTag)
  }

  def getBoundary(atlasDataTag: AtlasDataTag): String = {
    dataManager.getBoundary(atlasDataTag)
  }

  def getFieldInfo(atlasDataTag: AtlasDataTag): Array[FieldInfo] = {
    dataManager.getFieldInfo(atlasDataTag)
  }

  def getOidFields(atlasDataTag: AtlasDataTag): String = {
    dataManager.getOidFields(atlasDataTag)
  }
}

/**
 * Implementations supply storage, hooks and the type-specific metadata readers; the trait owns the
 * in-memory maps and the label matching that every lookup shares.
 */
trait DataManager extends LazyLogging {
  /**
   * Tag to dataset. Its key set is the source for label-only removal and for removing everything.
   */
  val dataSet: ConcurrentMap[AtlasDataTag, AtlasDataSet[_,_,_]] = new util.concurrent.ConcurrentHashMap[AtlasDataTag,
    AtlasDataSet[_, _, _]]()

  /**
   * Data name to an inner map from stored label option to tag. An inner map is dropped as soon as
   * it becomes empty, so any inner map present here holds at least one tag.
   */
  val dataNameIndex: util.concurrent.ConcurrentHashMap[AtlasDataName,
    ConcurrentMap[Option[Map[String,String]],AtlasDataTag]] =
    new util.concurrent.ConcurrentHashMap[AtlasDataName,
      ConcurrentMap[Option[Map[String,String]],AtlasDataTag]]()

  /**
   * View name to the same string; entries are created by getCurrentDataLock and removed only by
   * the companion's label-based unregister.
   */
  val layerLocks: ConcurrentMap[String,String] = new util.concurrent.ConcurrentHashMap[String,String]()

  /**
   * Called afresh on every use; receives a node per registered tag and an edge per relation.
   */
  protected def getDataManagerStorage:DataManagerStorage

  /**
   * Runs after the dataset is in dataSet but before the name index is updated, so the tag it
   * receives already carries its final labels.
   */
  protected def putHook[Q,R,T](atlasDataTag: AtlasDataTag,
                               atlasDataSet: AtlasDataSet[Q,R,T]): Unit

  def canProcess(canParams:Map[String,String]):Boolean

  /**
   * Caller labels are merged first and the timestamp second, so the timestamp always wins: labels
   * {a->1, atlas.data.register.time->0} become {a->1, atlas.data.register.time->now}. A tag with
   * no labels gets a map holding only the timestamp.
   */
  def addCurrentTime(atlasDataTag: AtlasDataTag): Unit ={
    var label = Map(DataManager.REGISTER_TIME->System.currentTimeMillis().toString)
    if (atlasDataTag.labelOptions.isDefined){
      label = atlasDataTag.labelOptions.get ++ label
    }
    atlasDataTag.labelOptions = Some(label)
  }

  /**
    * Drops the identity suffix label when the data name has a name space.
    */
  def handleNameSpace(atlasDataTag: AtlasDataTag): Unit ={
    // Namespaced tags lose the identity suffix because the namespace already keeps their view
    // names apart; the lookups below drop the same key from queries so that they still match. If
    // nothing else remains, the labels become None.
    if (atlasDataTag.labelOptions.isDefined
      && StringUtils.isNotEmpty(atlasDataTag.atlasDataName.nameSpace)
      && atlasDataTag.labelOptions.get.contains(DataManager.IDENTITY_SUFFIX)){
      val nLabelMap = atlasDataTag.labelOptions.get.filterKeys(k => !StringUtils
        .equals(DataManager.IDENTITY_SUFFIX, k))
      if (nLabelMap.isEmpty){
        atlasDataTag.labelOptions = None
      }else{
        atlasDataTag.labelOptions = Some(nLabelMap)
      }
    }
  }

  /**
   * Order matters: both label rewrites run first because the tag's hash depends on its labels,
   * then the tag goes into dataSet, then the hook runs, then the name index is updated.
   */
  private def put[Q,R,T](atlasDataTag: AtlasDataTag, atlasDataSet: AtlasDataSet[Q,R,T]): Unit = {
    addCurrentTime(atlasDataTag)

    handleNameSpace(atlasDataTag)

    // An equal tag already registered is kept, and the hook does not run for the new dataset.
    if (dataSet.putIfAbsent(atlasDataTag,atlasDataSet) != null){
      throw new ExistException("已存在数据标签:"+atlasDataTag)
    }
    putHook(atlasDataTag,atlasDataSet)

    // Creates the inner map on the first registration of a name, unless another thread has just
    // put one, and then re-reads it.
    var innerMap = dataNameIndex.get(atlasDataTag.atlasDataName)
    if (innerMap == null){
      dataNameIndex.putIfAbsent(atlasDataTag.atlasDataName,
        new util.concurrent.ConcurrentHashMap[Option[Map[String,String]],
          AtlasDataTag]())
      innerMap = dataNameIndex.get(atlasDataTag.atlasDataName)
    }

    // The inner key is the full rewritten label map, register time included, so only an identical
    // map counts as an existing entry.
    if (innerMap.get(atlasDataTag.labelOptions) != null){
      throw new ExistException("已存在数据标签:"+atlasDataTag)
    }
    // After this the tag is reachable both from dataSet and through its name.
    innerMap.put(atlasDataTag.labelOptions,atlasDataTag)
  }

  /**
   * The data name comes from the dataset's schema. The storage node is added only after put has
   * succeeded, and it receives the tag whose labels put has already rewritten.
   */
  def register[Q,R,T](atlasDataSet: AtlasDataSet[Q,R,T], labelOptions:Option[Map[String,String]]): Unit = {
    val atlasDataTag = AtlasDataTag(
      atlasDataSet.getAtlasSchema.getDataName,labelOptions)
    put(atlasDataTag,atlasDataSet)
    getDataManagerStorage.addNode(atlasDataTag)
    logger.info("完成注册数据源:"+atlasDataSet.getAtlasSchema.getDataName)
  }

  /**
   * Resolves a name and query labels to exactly one tag, or returns null after logging an error;
   * it never throws on no match or on several matches.
   */
  def getMatchDataTag(dataName: AtlasDataName,
                      matchLabel:Option[Map[String,String]]): AtlasDataTag = {
    implicit val formats = DefaultFormats

    if (dataNameIndex.containsKey(dataName)){
      val dataLabelsMap = dataNameIndex.get(dataName)
      if (matchLabel.isEmpty){
        // With no query labels the name must have a single registered tag; two registrations of
        // the same name make this ambiguous and the call returns null.
        if (dataLabelsMap.size() > 1){
          logger.error("数据:"+dataName+", 查询标签为空，且存在超过1个数据标签"+
            Serialization.write(dataLabelsMap)+"，无法准确定位数据!")
          return null
        }

        return dataLabelsMap.asScala.values.head
      }else{
        // Subset match: every query key must be stored with an equal value, and extra stored keys
        // are ignored. Stored {atlas.data.type->vector, register time} matches query
        // {atlas.data.type->vector}. An empty query map matches every tag that has labels.
        val mLabelArray = dataLabelsMap.asScala.keySet.toArray.filter(dataLabelsOpt =>
        {
          if (dataLabelsOpt.isDefined){
            val dataLabels = dataLabelsOpt.get
            var matchLabelKeys = matchLabel.get.keySet

            // If the data name has a name space, the identity suffix key is not matched
            if(StringUtils.isNotEmpty(dataName.nameSpace)
              && matchLabelKeys.contains(DataManager.IDENTITY_SUFFIX)){
              // Removes the identity suffix from the query keys, mirroring handleNameSpace; for
              // namespace ns, the query {suffix->s1, type->vector} is therefore tested as
              // {type->vector}.
              val matchKeyBuffer = matchLabelKeys.toBuffer
              matchKeyBuffer.remove(matchKeyBuffer.indexOf(DataManager.IDENTITY_SUFFIX))
              matchLabelKeys = matchKeyBuffer.toSet
            }

            matchLabelKeys.forall(labelKey =>{
              dataLabels.contains(labelKey) && dataLabels(labelKey).equals(matchLabel.get(labelKey))
            })
          }else{
            false
          }
        })

        // No candidate and several candidates are both returned as null, so callers cannot tell
        // the two cases apart from the return value.
        if (mLabelArray == null || mLabelArray.isEmpty){
          logger.error("未找到匹配的数据: "+dataName+"， 标签为: "+matchLabel)
          return null
        }else{
          if (mLabelArray.size > 1){
            logger.error("数据:"+dataName+", 查询标签为:"+Serialization.write(matchLabel.get)+"，且存在超过1个数据标签"+
              Serialization.write(dataLabelsMap)+"，无法准确定位数据!")
            return null
          }else{
            // Reads through the inner map so the returned tag is the stored instance, carrying the
            // stored labels.
            return dataLabelsMap.get(mLabelArray.head)
          }
        }
      }
    }else{
      logger.error("数据集匹配失败，不存在数据集:"+dataName)
    }

    null
  }

  /**
   * Same matching rules as the single-tag lookup, but every match is returned. No query labels
   * means all tags of the name are returned; an unknown name or no match gives null, not an empty
   * Seq.
   */
  def getMatchDataTags(dataName: AtlasDataName,
                       matchLabel:Option[Map[String,String]]): Seq[AtlasDataTag] = {
    if (dataNameIndex.containsKey(dataName)){
      val dataLabelsMap = dataNameIndex.get(dataName)
      if (matchLabel.isEmpty){
        return dataLabelsMap.asScala.values.toSeq
      }else{
        val mLabelArray = dataLabelsMap.asScala.keySet.toArray.filter(dataLabelsOpt =>
        {
          if (dataLabelsOpt.isDefined){
            val dataLabels = dataLabelsOpt.get
            var matchLabelKeys = matchLabel.get.keySet

            // If the data name has a name space, the identity suffix key is not matched
            if(StringUtils.isNotEmpty(dataName.nameSpace)
              && matchLabelKeys.contains(DataManager.IDENTITY_SUFFIX)){
              val matchKeyBuffer = matchLabelKeys.toBuffer
              matchKeyBuffer.remove(matchKeyBuffer.indexOf(DataManager.IDENTITY_SUFFIX))
              matchLabelKeys = matchKeyBuffer.toSet
            }

            matchLabelKeys.forall(labelKey =>{
              dataLabels.contains(labelKey) && dataLabels(labelKey).equals(matchLabel.get(labelKey))
            })
          }else{
            false
          }
        })

        if (mLabelArray == null || mLabelArray.isEmpty){
          logger.error("未找到匹配的数据标签!")
          return null
        }else{
          return mLabelArray.map(x => dataLabelsMap.get(x))
        }
      }
    }else{
      logger.error("数据集匹配失败，不存在数据集:"+dataName)
    }

    null
  }

  /**
   * Both ends must resolve to exactly one tag, parent first, or NotFoundException is thrown before
   * anything reaches storage.
   */
  def addRelation(fatherDataName:AtlasDataName,fatherMatchLabel:Option[Map[String,String]],
                  atlasDataName: AtlasDataName,labelOptions:Option[Map[String,String]],
                  dataRelationOption:Option[Map[String,String]]): Unit = {
    val fatherDataTag = getMatchDataTag(fatherDataName,fatherMatchLabel)
    if (fatherDataTag == null){
      throw new NotFoundException("没有通过数据名称和标签找到父数据集:"+fatherDataName)
    }
    val dataTag = getMatchDataTag(atlasDataName,labelOptions)
    if (dataTag == null){
      throw new NotFoundException("没有通过数据名称和标签找到子数据集:"+atlasDataName)
    }

    // The relation options are stored as the value of the edge from parent to child;
    // getDataRelation reads them back for the same resolved pair.
    getDataManagerStorage.putEdgeValue(fatherDataTag,dataTag,dataRelationOption)

    logger.info("完成"+fatherDataTag+"与"+dataTag+"数据关系绑定")
  }

  /**
   * Resolves both ends with the same single-match rule as addRelation and throws NotFoundException
   * if either fails.
   */
  def getDataRelation(fatherDataName:AtlasDataName,fatherMatchLabel:Option[Map[String,String]],
                      atlasDataName: AtlasDataName,labelOptions:Option[Map[String,String]]): Option[Map[String,String]] = {
    val fatherDataTag = getMatchDataTag(fatherDataName,fatherMatchLabel)
    if (fatherDataTag == null){
      logger.warn("没有找到匹配的数据!")
      throw new NotFoundException("没有匹配到数据!")
    }else{
      logger.info("成功匹配数据:"+fatherDataName)
    }
    val atlasDataTag = getMatchDataTag(atlasDataName,labelOptions)
    if (atlasDataTag == null){
      logger.warn("没有找到匹配的数据!")
      throw new NotFoundException("没有匹配到数据!")
    }else{
      logger.info("成功匹配数据:"+atlasDataName)
    }

    getDataManagerStorage.getDataRelation(fatherDataTag,atlasDataTag)
  }

  /**
   * Looks up the tag's neighbours on one side of the storage graph, throwing if the name and
   * labels are ambiguous or unknown.
   */
  def getPreDataTag(atlasDataName:AtlasDataName,
                    labelOptions:Option[Map[String,String]]): Seq[AtlasDataTag] = {
    val fatherDataTag = getMatchDataTag(atlasDataName,labelOptions)
    if (fatherDataTag == null){
      logger.warn("没有找到匹配的数据!")
      throw new NotFoundException("没有匹配到数据!")
    }else{
      logger.info("成功匹配数据:"+atlasDataName)
    }

    getDataManagerStorage.getPreDataTag(fatherDataTag)
  }

  /**
   * Same resolution as getPreDataTag, asking storage for the tag's neighbours on the other side.
   */
  def getBehDataTag(atlasDataName:AtlasDataName,
                    labelOptions:Option[Map[String,String]]): Seq[AtlasDataTag] = {
    val dataTag = getMatchDataTag(atlasDataName,labelOptions)
    if (dataTag == null){
      logger.warn("没有匹配到数据!")
      throw new NotFoundException("没有匹配到数据")
    }else{
      logger.info("成功匹配到数据:"+atlasDataName)
    }

    getDataManagerStorage.getBehDataTag(dataTag)
  }

  /**
   * Resolves to one tag and returns every edge storage holds for it.
   */
  def getAllDataRelation(atlasDataName:AtlasDataName,
                         labelOptions:Option[Map[String,String]]): Seq[AtlasDataTagPair] = {
    val dataTag = getMatchDataTag(atlasDataName,labelOptions)
    if (dataTag == null){
      logger.warn("没有匹配到数据!")
      throw new NotFoundException("没有匹配到数据")
    }else{
      logger.info("成功匹配到数据:"+atlasDataName)
    }

    getDataManagerStorage.getAllDataRelation(dataTag)
  }

  /**
   * Its result decides whether the unregister overload that takes deleteIfRelated goes on to
   * remove the tag; the other removals ignore it.
   */
  protected def removeHook[Q,R,T](atlasDataTag: AtlasDataTag, deleteIfRelated:Boolean): Boolean

  /**
   * Removes every tag that matches, not only a single match; no match or an unknown name returns
   * quietly without throwing.
   */
  def unregister[Q,R,T](atlasDataName: AtlasDataName, matchLabelOptions:Option[Map[String,String]]): Unit = {
    val atlasDataTags = getMatchDataTags(atlasDataName,matchLabelOptions)

    if (atlasDataTags == null || atlasDataTags.isEmpty) return

    for (i <- atlasDataTags.indices){
      val atlasDataTag = atlasDataTags(i)
      // Called with true and its result ignored, so removal goes ahead whatever the hook answers.
      removeHook(atlasDataTag,true)
      dataSet.remove(atlasDataTag)
      // All matched tags share this name, so the same inner map is looked up each time; dropping
      // it once it is empty keeps the index invariant that inner maps are non-empty.
      val dataNameMap = dataNameIndex.get(atlasDataName)
      dataNameMap.remove(atlasDataTag.labelOptions)
      if (dataNameMap.isEmpty)
        dataNameIndex.remove(atlasDataName)

      getDataManagerStorage.removeNode(atlasDataTag)

      logger.info("成功移除数据:"+atlasDataName)
    }
  }

  def unregister[Q,R,T](atlasDataName: AtlasDataName,
                        matchLabelOptions:Option[Map[String,String]],
                        deleteIfRelated:Boolean): Unit = {
    val atlasDataTags = getMatchDataTags(atlasDataName,matchLabelOptions)
    if (atlasDataTags == null || atlasDataTags.isEmpty) return

    for (i <- atlasDataTags.indices){
      val atlasDataTag = atlasDataTags(i)
      // Unlike the overload above, a false result leaves the tag in dataSet, the name index and
      // storage.
      val isDelete = removeHook(atlasDataTag,deleteIfRelated = deleteIfRelated)
      if (isDelete){
        dataSet.remove(atlasDataTag)
        val dataNameMap = dataNameIndex.get(atlasDataName)
        dataNameMap.remove(atlasDataTag.labelOptions)
        if (dataNameMap.isEmpty)
          dataNameIndex.remove(atlasDataName)

        getDataManagerStorage.removeNode(atlasDataTag)

        logger.info("成功移除数据:"+atlasDataName)
      }else{
        logger.info("数据有关联信息，未删除:"+atlasDataName)
      }
    }
  }

  def unregister[Q,R,T](matchLabelOptions:Option[Map[String,String]]): Unit = {
    // Without labels all registered data is removed
    var atlasDataTags:Seq[AtlasDataTag] = null
    if (matchLabelOptions.isEmpty){
      // Copies the live key set into a Seq before the loop, so the removals below do not change
      // what is being iterated.
      atlasDataTags = this.dataSet.keySet().asScala.toSeq
    }else{
      // Label-only matching across all names, with no identity-suffix exemption. Namespaced tags
      // lost that key at registration, so a query carrying the suffix only reaches tags without a
      // namespace.
      atlasDataTags = getMatchDataTag(matchLabelOptions.get)
    }

    for (atlasIndex <- atlasDataTags.indices){
      val atlasDataTag = atlasDataTags(atlasIndex)
      removeHook(atlasDataTag,true)
      dataSet.remove(atlasDataTag)
      val dataNameMap = dataNameIndex.get(atlasDataTag.atlasDataName)
      // The tags here can come from any name, so the inner map is checked for null before it is
      // used.
      if (dataNameMap == null || dataNameMap.isEmpty) {
        dataNameIndex.remove(atlasDataTag.atlasDataName)
      }else{
        dataNameMap.remove(atlasDataTag.labelOptions)
        if (dataNameMap.isEmpty)
          dataNameIndex.remove(atlasDataTag.atlasDataName)
      }

      getDataManagerStorage.removeNode(atlasDataTag)

      logger.info("成功移除数据:"+atlasDataTag.atlasDataName)
    }
  }

  // custom label filtering
  def getMatchDataTag(matchLabel:Map[String,String]):Seq[AtlasDataTag]={
    // Matches by labels alone across every registered tag, requiring each query pair to be stored
    // with an equal value. Tags without labels never match, and an empty query matches every
    // labelled tag.
    dataSet.keySet().asScala.toArray.filter(atlasDataTag=>{
      if (atlasDataTag.labelOptions.isEmpty){
        false
      }else{
        val labelMap = atlasDataTag.labelOptions.get
        matchLabel.forall({case (key,value)=>
          labelMap.contains(key) && StringUtils.equals(labelMap(key),value)
        })
      }
    })
  }

  /**
   * Returns (null, None) when no single tag matches. The cast is unchecked because of type
   * erasure, so the caller's Q, R and T are not verified here.
   */
  def get[Q, R, T](atlasDataName: AtlasDataName,
                   matchLabelOptions:Option[Map[String,String]]): (AtlasDataSet[Q,R,T],Option[Map[String,String]]) = {
    val atlasDataTag = getMatchDataTag(atlasDataName,matchLabelOptions)

    if (atlasDataTag == null){
      logger.warn("没有找到匹配的数据!")
      return (null,None)
    }else{
      // The labels returned are the stored ones, including the register time, rather than the
      // query labels.
      logger.info("成功匹配数据:"+atlasDataName)
      (dataSet.get(atlasDataTag).asInstanceOf[AtlasDataSet[Q, R, T]],atlasDataTag.labelOptions)
    }
  }

  /**
   * Renaming to a name whose string form equals the current one does nothing at all.
   */
  def rename(atlasDataName: AtlasDataName,
             matchLabelOptions:Option[Map[String,String]], newName:AtlasDataName): Unit = {
    if (!StringUtils.equals(atlasDataName.toString,newName.toString)){
      // Fails before any change if the new name already has a tag matching the same labels, so a
      // rename cannot merge two datasets under one key.
      val existDataTags = getMatchDataTags(newName,matchLabelOptions)
      if (existDataTags != null && existDataTags.nonEmpty){
        throw new ExistException("已存在数据:"+existDataTags.mkString(","))
      }

      val dataTags = getMatchDataTags(atlasDataName,matchLabelOptions)
      // No matching tag leaves the registry unchanged, as unregister does.
      if (dataTags == null) return

      dataTags.foreach(dataTag =>{
        val nDataTag = AtlasDataTag(newName,dataTag.labelOptions)

        //修改表空间名称
        if (this.dataSet.get(dataTag).isInstanceOf[TableDS]){
          // Runs before renameDataTag because the type check reads dataSet by the old tag, which
          // renameDataTag removes.
          renameTable(dataTag,nDataTag)
        }

        //修改数据名称
        renameDataTag(dataTag,nDataTag)

        // Storage is renamed last, after both in-memory maps already point to the new tag.
        getDataManagerStorage.renameNode(dataTag,nDataTag)
      })
    }
  }

  /**
   * Called only for datasets that are TableDS, while the old tag is still registered.
   */
  protected def renameTable(rawDataTag: AtlasDataTag, nDataTag: AtlasDataTag): Unit

  /**
   * The new tag keeps the old labels, register time included, so lookups by the same labels find
   * the dataset under its new name.
   */
  def renameDataTag(rawDataTag: AtlasDataTag, newDataTag: AtlasDataTag): Unit = {
    //修改数据名称
    val data = this.dataSet.get(rawDataTag)
    // Updates the dataset's own name so that it agrees with the key it is about to be stored
    // under.
    data.setDataName(newDataTag.atlasDataName)

    this.dataSet.remove(rawDataTag)
    this.dataSet.put(newDataTag,data)

    // Mirrors the removal path: the old inner map is dropped once empty, keeping the non-empty
    // invariant.
    val rawDataNameMap = this.dataNameIndex.get(rawDataTag.atlasDataName)
    rawDataNameMap.remove(rawDataTag.labelOptions)
    if (rawDataNameMap.isEmpty){
      this.dataNameIndex.remove(rawDataTag.atlasDataName)
    }

    // Creates the inner map on first use of the new name, like put does.
    if (!this.dataNameIndex.containsKey(newDataTag.atlasDataName))
      this.dataNameIndex.put(newDataTag.atlasDataName,new util.concurrent.ConcurrentHashMap())
    val nDataNameMap = this.dataNameIndex.get(newDataTag.atlasDataName)
    nDataNameMap.put(newDataTag.labelOptions,newDataTag)
  }

  protected def persistData(atlasDataName: AtlasDataName,
                            labelOptions:Option[Map[String,String]]): Unit

  protected def unPersistData(atlasDataName: AtlasDataName,
                              labelOptions:Option[Map[String,String]]): Unit


  protected def getDefaultVectorGeomField(atlasDataTag: AtlasDataTag): String

  protected def getVectorBoundary(atlasDataTag: AtlasDataTag): String

  protected def getVectorCrsString(atlasDataTag: AtlasDataTag): String

  protected def getDataFields(atlasDataTag: AtlasDataTag): Array[FieldInfo]

  /**
    * Get crs string of the Loaded Data.
    */
  def getCrsString(atlasDataTag: AtlasDataTag): String = {
    // Match as vector data first, then as table data
    var vectorLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.VECTOR)
    // The type pair is appended after the caller's labels, so it overrides any type the caller
    // gave: {s->1, atlas.data.type->raster} becomes {s->1, atlas.data.type->vector}. Only tags
    // registered with a vector or table type label can match.
    var tableLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.TABLE)
    if (atlasDataTag.labelOptions.isDefined){
      vectorLabelOpt= atlasDataTag.labelOptions.get ++ vectorLabelOpt
      tableLabelOpt= atlasDataTag.labelOptions.get ++ tableLabelOpt
    }

    // Vector is tried before table. A failed vector lookup still logs an error inside
    // getMatchDataTag, even when the table lookup then succeeds.
    var matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(vectorLabelOpt))
    if (matchDataTag == null){
      matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(tableLabelOpt))
      // The vector and table branches call the same reader, so the type only decides which tag is
      // found. When neither matches, the result is null.
      if (matchDataTag == null) null
      else getVectorCrsString(matchDataTag)
    }
    else getVectorCrsString(matchDataTag)
  }

  /**
    * Get field information of the loaded data.
    */
  def getFieldInfo(atlasDataTag: AtlasDataTag):Array[FieldInfo] = {
    // Match as vector data first, then as table data
    var vectorLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.VECTOR)
    // Same two-step vector-then-table resolution as getCrsString, with getDataFields reading the
    // fields of whichever tag matched.
    var tableLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.TABLE)
    if (atlasDataTag.labelOptions.isDefined){
      vectorLabelOpt= atlasDataTag.labelOptions.get ++ vectorLabelOpt
      tableLabelOpt= atlasDataTag.labelOptions.get ++ tableLabelOpt
    }

    var matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(vectorLabelOpt))
    if (matchDataTag == null){
      matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(tableLabelOpt))
     if (matchDataTag == null) null
      else getDataFields(matchDataTag)
   }
    else getDataFields(matchDataTag)


  }

  /**
    * Get the default geometry field of the loaded data.
    */
  def getDefaultGeomField(atlasDataTag: AtlasDataTag): String = {
    // Match as vector data first, then as table data
    var vectorLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.VECTOR)
    // Resolved the same way; the geometry-field reader is the same for vector and table matches.
    var tableLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.TABLE)
    if (atlasDataTag.labelOptions.isDefined){
      vectorLabelOpt= atlasDataTag.labelOptions.get ++ vectorLabelOpt
      tableLabelOpt= atlasDataTag.labelOptions.get ++ tableLabelOpt
    }

    var matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(vectorLabelOpt))
    if (matchDataTag == null){
      matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(tableLabelOpt))
      if (matchDataTag == null) null
      else getDefaultVectorGeomField(matchDataTag)
    }
    else getDefaultVectorGeomField(matchDataTag)
  }

  /**
    * Obtain the spatial scope information of the data layer.
    */
  def getBoundary(atlasDataTag: AtlasDataTag): String = {
    // Match as vector data first, then as table data
    var vectorLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.VECTOR)
    // The type label overrides the caller's, as in getCrsString, and the boundary comes from the
    // first type that resolves.
    var tableLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.TABLE)
    if (atlasDataTag.labelOptions.isDefined){
      vectorLabelOpt= atlasDataTag.labelOptions.get ++ vectorLabelOpt
      tableLabelOpt= atlasDataTag.labelOptions.get ++ tableLabelOpt
    }

    var matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(vectorLabelOpt))
    if (matchDataTag == null){
      matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(tableLabelOpt))
      if (matchDataTag == null) null
      else getVectorBoundary(matchDataTag)
    }
    else getVectorBoundary(matchDataTag)
  }

  /**
    * Get oid fields from atlasDataTag
    */
  def getOidFields(atlasDataTag: AtlasDataTag): String = {
    // Match as vector data first, then as table data
    var vectorLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.VECTOR)
    // Vector is tried before table, as in the readers above, and null is returned when neither
    // type resolves; otherwise the matched tag goes to getFinalOidFields.
    var tableLabelOpt = Map[String, String](DataManager.DATA_TYPE -> DataManager.DataType.TABLE)
    if (atlasDataTag.labelOptions.isDefined){
      vectorLabelOpt= atlasDataTag.labelOptions.get ++ vectorLabelOpt
      tableLabelOpt= atlasDataTag.labelOptions.get ++ tableLabelOpt
    }

    var matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(vectorLabelOpt))
    if (matchDataTag == null){
      matchDataTag = getMatchDataTag(atlasDataTag.atlasDataName,Some(tableLabelOpt))
      if (matchDataTag == null) null
      else getFinalOidFields(matchDataTag)
    }
    else getFinalOidFields(matchDataTag)
  }

  /**
   * Receives the stored tag found by the vector-then-table lookup, never the caller's original
   * tag.
   */
  protected def getFinalOidFields(tag: AtlasDataTag): String

}
