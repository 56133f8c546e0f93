/*
 * Turns a directory of jar files into one Gradle module directory per selected jar and writes an
 * HTML report of the result. run resolves the source and output directories, clears the output or
 * seeds it from a template packed inside the plugin's own jar, then filters and sorts the jars.
 * The sorted jars pass through JarUtils.getLibs and the DependenciesUtils repack and remote
 * checks. Entries picked by modulesExt.include get their jar copied, build.gradle lines appended
 * and a created flag set. report reads that flag, so it must run after the module loop.
 */
package com.garrerio.gradle.plugin.dev.task

import cn.hutool.core.io.FileUtil
import cn.hutool.core.text.AntPathMatcher

import com.garrerio.gradle.plugin.dev.LibToolsConfig
import com.garrerio.gradle.plugin.dev.utils.DependenciesUtils
import com.garrerio.gradle.plugin.dev.utils.JarUtils

import groovy.xml.MarkupBuilder

import org.gradle.api.DefaultTask
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.os.OperatingSystem

class LibCreateModulesTask extends DefaultTask {
    @Input
    LibToolsConfig config

    @TaskAction
    void run() {
        /// 引用目录
        File libDir = config.dir.startsWith(".") ? project.file(config.dir) : new File(config.dir)
        // An empty source directory stops the task before anything in the output directory is
        // deleted or created.
        if (!libDir.exists() || libDir.listFiles().size() == 0) {
            throw new Exception("目录 ${libDir.canonicalPath} 不能为空！")
        }
        /// 目标目录
        File modulesRoot = config.modulesExt.output.startsWith(".") ? project.file(config.modulesExt.output) : new File(config.modulesExt.output)
        if (modulesRoot.exists()) {
            // Only subdirectories other than "gradle" are removed, so top-level template files and
            // the gradle wrapper folder survive reruns while stale modules are cleared.
            modulesRoot.listFiles().findAll { it.isDirectory() && it.name != "gradle" }.each {
                FileUtil.del(it)
            }
        } else {
            logger.quiet("目录[${modulesRoot.canonicalPath}]不存，根据模板创建，请根据实际需要修改配置！")
            // 根据插件包内的模板生成目录
            modulesRoot.mkdirs()
            project.copy {
                setDuplicatesStrategy(DuplicatesStrategy.INCLUDE)
                // The jar or directory this plugin class was loaded from is opened as a zip so its
                // bundled lib-modules template can be extracted.
                from(project.zipTree(LibToolsConfig.protectionDomain.codeSource.location.path)) {
                    includeEmptyDirs = false
                    include 'lib-modules/**'
                    eachFile {
                        // Drops the template prefix and a trailing .tpl, so
                        // lib-modules/settings.gradle.tpl lands as settings.gradle at the output
                        // root.
                        it.path = it.path.replaceFirst("^lib-modules/", "").replaceAll("\\.tpl\$", "")
                    }
                }
                into modulesRoot
            }
        }
        AntPathMatcher matcher = new AntPathMatcher()
        // Patterns are matched against the bare file name and the first match drops the file. Only
        // regular files ending in .jar, in any case, are kept, sorted by lowercased name so module
        // order and report indexes are stable.
        List jars = libDir.listFiles()
                .findAll { file ->
                    for (String pattern in config.exclude) {
                        if (matcher.match(pattern,file.name) ) {
                            logger.quiet("exclude '${file.name}' by '${pattern}'")
                            return false
                        }
                    }
                    return true
                }
                .findAll { file -> file.file && file.name.toLowerCase().endsWith(".jar") }
                .sort { file -> file.name.toLowerCase() }

        /// 查询依赖信息
        List libs = JarUtils.getLibs(jars, config.defaultGroup, config.defaultVersion)
        /// 查询是否需要重新打包
        libs = DependenciesUtils.checkRepack(config.repackExt, libs)
        libs = DependenciesUtils.checkRemote(project, libs)
        // An entry is kept if any listed keyword's condition holds; "all" keeps every entry, and a
        // keyword not listed here matches nothing.
        libs
                .findAll {
                    /// 判断是否要生成模块
                    config.modulesExt.include.contains("all") ||
                            (config.modulesExt.include.contains("unresolved") && it.remote == false) ||
                            (config.modulesExt.include.contains("signed") && it.signed == true) ||
                            (config.modulesExt.include.contains("withParent") && it.parent != null) ||
                            (config.modulesExt.include.contains("withDependencies") && it.dependencies > 0) ||
                            (config.modulesExt.include.contains("repack") && it.repack == true)
                }
                .each { lib ->
                    /// 生成模块
                    File module = new File(modulesRoot, "${lib.file.name}/")
                    project.copy {
                        from lib.file
                        into module
                    }
                    // The module folder was just created because old module folders were deleted,
                    // so appending leaves build.gradle with exactly these four lines; repack is
                    // written unquoted as a Groovy value.
                    File build = new File(module, "build.gradle")
                    FileUtil.appendUtf8Lines(["group = '${lib.groupId}'"], build)
                    FileUtil.appendUtf8Lines(["version = '${lib.version}'"], build)
                    FileUtil.appendUtf8Lines(["project.ext.artifactId = '${lib.artifactId}'"], build)
                    FileUtil.appendUtf8Lines(["project.ext.repack = ${lib.repack}"], build)
                    // This flag is what puts the entry in the report's created table.
                    lib.created = true
                }
        // 生成HTML报告
        File reportFile = project.file('build/reports/lib-modules.html')
        if (!reportFile.parentFile.exists()) {
            reportFile.parentFile.mkdirs()
        }
        // Overwrites the previous run's report.
        reportFile.write(report(libs))
        /// 打开报告
        open(reportFile.absolutePath)
        // The wrapper name only shapes the hint message and is not executed.
        String gradle = OperatingSystem.current().isWindows()?".\\gradlew.bat" :  "./gradlew"
        logger.quiet("modules 已生成到 ${modulesRoot.canonicalPath}")
        logger.quiet("批量发布请执行执行命令: ${gradle} publish")

    }

    /**
     * Windows hands the path to cmd start after an empty window title; elsewhere the path reaches
     * bash as positional argument $1 for open on macOS and xdg-open on other systems. The report is
     * written already, so a viewer that fails does not fail the task.
     */
    void open(String path) {
        project.exec {
            if (OperatingSystem.current().isWindows())
                commandLine('cmd', '/c', 'start', '""', path)
            else
                // 路径作为位置参数传入，不拼接进命令字符串
                commandLine('bash', '-c', (OperatingSystem.current().isMacOsX() ? 'open' : 'xdg-open') + ' "$1"', 'bash', path)
            setIgnoreExitValue(true)
        }
    }

    /**
     * Builds two tables with MarkupBuilder: the created entries, then every entry. Each cell reads
     * the entry's property of that name.
     */
    String report(datas) {
        def writer = new StringWriter()
        def report = new MarkupBuilder(writer)
        report.html {
            head {
                meta('http-equiv': 'content-type', content: 'text/html;charset=utf-8')
                title("lib-modules")
                style("table { width: 100%; border-collapse: collapse} td,th { border: 1px solid; }")
            }
            body {
                h2("已创建模块(${datas.findAll { it.created == true }.size()})")
                table {
                    thead {
                        tr {
                            ['index','module ', 'type', 'parent', 'dependencies', 'signed', 'filename', 'repack'].each {
                                th(it)
                            }
                        }
                    }
                    tbody {

                        // The index counts only created entries, so it restarts at 1 and differs
                        // from the entry's row in the full table.
                        datas.findAll { it.created == true }.eachWithIndex { lib, i ->
                            tr {
                                td(i + 1)
                                ['module', 'type', 'parent', 'dependencies', 'signed', 'filename', 'repack'].each {
                                    td(lib[it])
                                }
                            }
                        }
                    }
                }
                h2("全部依赖(${datas.size()})")
                table {
                    thead {
                        tr {
                            ['index','module ', 'type', 'parent', 'dependencies', 'signed', 'filename', 'remote','created'].each {
                                th(it)
                            }
                        }
                    }
                    tbody {

                        datas.eachWithIndex { lib, i ->
                            tr {
                                td(i + 1)
                                ['module', 'type', 'parent', 'dependencies', 'signed', 'filename', 'remote', 'created'].each {
                                    td(lib[it])
                                }
                            }
                        }
                    }
                }
            }
        }
        return writer.toString()
    }
}
