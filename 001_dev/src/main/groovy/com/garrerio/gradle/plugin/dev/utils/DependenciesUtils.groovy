/*
 * Finds out which library modules a remote repository can supply, then marks which of them to
 * repack with a version suffix. checkRemote resolves every JarInfo module leniently through one
 * throwaway configuration and sets its remote flag from the result. checkRepack reads the remote,
 * signed, parent and dependencies fields against the configured include list, so its "unresolved"
 * rule only matches after checkRemote has run.
 */
package com.garrerio.gradle.plugin.dev.utils

import cn.hutool.core.date.BetweenFormatter.Level
import cn.hutool.core.date.DateUtil
import com.garrerio.gradle.plugin.dev.LibToolsConfig
import com.garrerio.gradle.plugin.dev.pojo.JarInfo
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.LenientConfiguration

/**
 * LIB依赖工具包
 *
 */
class DependenciesUtils {

  /**
   * 检索远程服务器依赖是否存在
   *
   * @param project gradle Project
   * @param jarInfoList 依赖
   * @return 检索结果
   */
  static List<JarInfo> checkRemote(Project project, List<JarInfo> jarInfoList) {
    if (!jarInfoList || jarInfoList.size() <= 0) {
      return []
    }
    // The estimate is 8 seconds per dependency; for example, 150 dependencies give 1,200,000 ms,
    // shown to minute precision because the count is over 100.
    String predictTime = DateUtil.formatBetween(8000 * jarInfoList.size(), jarInfoList.size() > 100 ? Level.MINUTE : Level.SECOND)
    project.logger.quiet("正在尝试从远程服务器拉取，依赖总数: ${jarInfoList.size()}, 预计耗时: ${predictTime}")

    // A detached configuration lets the lookup resolve without adding anything to the project's
    // own configurations.
    Configuration configuration = project.configurations.detachedConfiguration()
    jarInfoList.each { configuration.dependencies.add(project.dependencies.create(it.module)) }
    // Lenient resolution records failed modules instead of failing the build.
    LenientConfiguration lenientConfiguration = configuration.resolvedConfiguration.lenientConfiguration

    lenientConfiguration.allModuleDependencies.each { dep ->
      jarInfoList.findAll { it.module == dep.module.toString() }.each { it.remote = true }
    }
    // This runs after the resolved pass, so a module listed in both passes ends up false. A module
    // whose string matches neither list keeps remote null and is counted as ignored.
    lenientConfiguration.unresolvedModuleDependencies.each { dep ->
      jarInfoList.findAll { it.module == dep.toString() }.each { it.remote = false }
    }

    String log = "远程服务器检测完成"
    log += "，远程依赖数量: ${jarInfoList.findAll { it.remote == true }.size()}"
    log += "，远程不存在数量: ${jarInfoList.findAll { it.remote == false }.size()}"
    log += "，忽略数量: ${jarInfoList.findAll { it.remote == null }.size()}"

    project.logger.quiet(log)

    return jarInfoList
  }

  /**
   * 检测lib是否重新打包（增加版本后缀）
   *
   * @param repackConfig LibToolsConfig.Repack
   * @param jarInfoList 依赖
   * @return 检索结果
   */
  static List<JarInfo> checkRepack(LibToolsConfig.Repack repackConfig, List<JarInfo> jarInfoList) {
    // A null or empty input is returned as it is, whereas checkRemote returns a new empty list.
    if (!jarInfoList || jarInfoList.size() <= 0) {
      return jarInfoList
    }

    // "all" marks every library. Otherwise any one matching rule is enough, and a null remote
    // never matches "unresolved".
    jarInfoList.each { lib ->
      boolean isRepack = repackConfig.include.contains("all") || (
          (repackConfig.include.contains("unresolved") && lib.remote == false) ||
              (repackConfig.include.contains("signed") && lib.signed == true) ||
              (repackConfig.include.contains("withParent") && lib.parent != null) ||
              (repackConfig.include.contains("withDependencies") && lib.dependencies > 0)
      )
      if (isRepack) {
        lib.repack = true
        // The suffix is only appended when both the version and the suffix are non-empty.
        if (lib.version && repackConfig.suffix) {
          lib.version = lib.version + repackConfig.suffix
        }
      }
    }
    return jarInfoList
  }

}
