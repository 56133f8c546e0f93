/*
 * Gradle task that collects the jar files in a configured lib directory, turns them into module
 * entries via JarUtils (using a default group and version), passes them through DependenciesUtils'
 * repack rules, and writes a script adding each module to project.ext.implementations. Paths
 * starting with '.' resolve against the project; other paths are used as given.
 */
package com.garrerio.gradle.plugin.dev.task

import cn.hutool.core.date.DateUtil
import cn.hutool.core.text.AntPathMatcher

import com.garrerio.gradle.plugin.dev.LibToolsConfig
import com.garrerio.gradle.plugin.dev.utils.DependenciesUtils
import com.garrerio.gradle.plugin.dev.utils.JarUtils

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class LibCreateDependenciesTask extends DefaultTask{

    @Input
    LibToolsConfig config

    @TaskAction
    void run() {
        File libDir = config.dir.startsWith('.') ? project.file(config.dir) : new File(config.dir)
        // Only a missing or empty directory fails here; a directory holding only excluded or
        // non-jar files passes and yields a header-only script.
        if (!libDir.exists() || libDir.listFiles().size() == 0) {
            throw new Exception("目录 ${libDir.canonicalPath} 不能为空！")
        }

        File output = config.dependenciesExt.output.startsWith('.') ? project.file(config.dependenciesExt.output) : new File(config.dependenciesExt.output)
        if(!output.parentFile.exists()){
            output.parentFile.mkdirs()
        }

        AntPathMatcher matcher = new AntPathMatcher()

        // drop files matching an exclude pattern, keep only jar files, sorted by lower-cased name
        List jars = libDir.listFiles().findAll {
            for(String pattern : config.exclude) {
                // Patterns match the bare file name, not its path; the first match excludes the
                // file.
                if(matcher.match(pattern, it.name)) {
                    logger.quiet("exclude '${it.name}' by '$pattern'")
                    return false
                }
            }
            return true
        }.findAll {
            it.file && it.name.toLowerCase().endsWith(".jar")
        }.sort {
            it.name.toLowerCase()
        }

        List libs = JarUtils.getLibs(jars, config.defaultGroup, config.defaultVersion)

        libs = DependenciesUtils.checkRepack(config.repackExt, libs)

        // write truncates any earlier output, so each run replaces it; later lines append.
        output.write("// 以下依赖通过扫描 lib 目录生成 \n")
        output.append("// 目录: ${libDir.canonicalPath} \n")
        output.append("// 时间: ${DateUtil.now()}\n\n")
        libs.each {
            output.append("project.ext.implementations.add('${it.module}')\n")
        }
        logger.quiet("结果已生成到 ${output.canonicalPath}")
    }
}
