/*
 * Gradle task that deletes every subdirectory of the configured modules output directory, except
 * one named gradle.
 */
package com.garrerio.gradle.plugin.dev.task

import com.garrerio.gradle.plugin.dev.LibToolsConfig

import cn.hutool.core.io.FileUtil

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class LibCleanModulesTask extends DefaultTask {

    @Input
    LibToolsConfig config

    @TaskAction
    void run() {
        // Paths starting with "." resolve against the project directory; any other path is used as
        // given.
        File modulesRoot = config.modulesExt.output.startsWith(".") ? project.file(config.modulesExt.output) : new File(config.modulesExt.output)
        if (modulesRoot.exists()) {
            // 删除子模块
            modulesRoot.listFiles().findAll { it.name != "gradle" }.each {
                // Plain files in the root are left in place.
                if (it.isDirectory()) {
                    FileUtil.del(it)
                }
            }
            // Quiet level prints even under -q; nothing is logged when the directory is missing.
            logger.quiet "目录[${modulesRoot.canonicalPath}]下所有 gradle 子模块已删除！"
        }
    }
}
