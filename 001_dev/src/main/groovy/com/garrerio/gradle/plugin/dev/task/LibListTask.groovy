/*
 * Gradle task that lists the jar files in a configured folder, works out library coordinates for
 * each and flags the ones the remote repository lacks. `run` reads the folder, filters and sorts
 * the jars, and passes them through `JarUtils.getLibs` and `DependenciesUtils.checkRemote`. Only
 * when `libList` was named on the command line does it write `build/reports/libs.html` through
 * `report` and open it with `open`. The only state is `config`, which supplies the folder, exclude
 * patterns and default group and version.
 */
package com.garrerio.gradle.plugin.dev.task

import cn.hutool.core.text.AntPathMatcher

import com.garrerio.gradle.plugin.dev.LibToolsConfig
import com.garrerio.gradle.plugin.dev.utils.DependenciesUtils
import com.garrerio.gradle.plugin.dev.utils.JarUtils

import groovy.xml.MarkupBuilder

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.os.OperatingSystem
import org.gradle.util.internal.NameMatcher

class LibListTask extends DefaultTask {

    @Input
    LibToolsConfig config

    @TaskAction
    void run() {
        // A path starting with '.' is resolved against the project folder, so './libs' becomes
        // <projectDir>/libs. Any other path, even a relative one like 'libs', goes to `new File`
        // unchanged.
        File libDir = config.dir.startsWith('.') ? project.file(config.dir) : new File(config.dir)
        // A missing or empty folder stops the build rather than producing an empty report.
        if (!libDir.exists() || libDir.listFiles().size() == 0) {
            throw new Exception("目录 ${libDir.canonicalPath} 不能为空！")
        }
        AntPathMatcher matcher = new AntPathMatcher()
        // Excludes are applied first and logged, then only regular files ending in '.jar' (any
        // case) are kept. The list is sorted case-insensitively so report numbering is repeatable.
        List jars = libDir.listFiles()
                .findAll {
                    for (String pattern in config.exclude) {
                        // Patterns are matched against the bare file name, not the path.
                        if (matcher.match(pattern, it.name)) {
                            logger.quiet("exclude '${it.name}' by '${pattern}'")
                            // This returns from the filter closure, so the first matching pattern
                            // decides and later patterns are not tried.
                            return false
                        }
                    }
                    return true
                }
                .findAll { it.file && it.name.toLowerCase().endsWith('.jar') }
                .sort { it.name.toLowerCase() }
        List libs = JarUtils.getLibs(jars, config.defaultGroup, config.defaultVersion)
        libs = DependenciesUtils.checkRemote(project, libs)

        // When this task runs only as a dependency of another requested task, the checks above
        // still run but no report is written. A requested name counts by its last path segment,
        // abbreviated as Gradle allows.
        if (project.gradle.startParameter.taskNames.any { new NameMatcher().find(it.tokenize(':').last(), project.tasks.names) == name }) {
            File file = project.file('build/reports/libs.html')
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            file.write(report(libs))
            open(file.absolutePath)
        }
    }

    void open(String path) {
        project.exec {
            if (OperatingSystem.current().isWindows()) {
                // `start` hands the file to the Windows default viewer, while other systems go
                // through `open` (macOS) or `xdg-open` in bash, the path passed as `$1`. A viewer
                // that fails does not fail the task.
                commandLine 'cmd', '/c', 'start', '""', path
            } else {
                commandLine 'bash', '-c', (OperatingSystem.current().isMacOsX() ? 'open' : 'xdg-open') + ' "$1"', 'bash', path
            }
            setIgnoreExitValue(true)
        }
    }

    /**
     * The first table holds only libraries whose `remote` is exactly false, so a null value is not
     * listed as missing. The second table holds all libraries. Cells are read by key in the same
     * order as the headers after 'index'.
     */
    String report(datas) {
        def writer = new StringWriter()
        def builder = new MarkupBuilder(writer)
        builder.html {
            head {
                meta('http-equiv': 'content-type', content: 'text/html;charset=utf-8')
                title('libs')
                style('table { width: 100%; border-collapse: collapse} td,th { border: 1px solid; }')
            }
            body {
                h2("服务器不存在的依赖(${datas.findAll { it.remote == false }.size()})")
                table() {
                    thead() {
                        tr() {
                            ['index', 'filename', 'type', 'groupId', 'artifactId', 'version', 'module', 'parent', 'signed', 'remote'].each {
                                th(it)
                            }
                        }

                    }
                    tbody() {
                        // Numbering restarts at 1 within the filtered list, so these indexes
                        // differ from those in the full table.
                        datas.findAll { it.remote == false }.eachWithIndex { lib, index ->
                            tr() {
                                td(index + 1)
                                ['filename', 'type', 'groupId', 'artifactId', 'version', 'module', 'parent', 'signed', 'remote'].each {
                                    td(lib[it])
                                }
                            }
                        }

                    }
                }

                h2("全部依赖(${datas.size()})")
                table() {
                    thead() {
                        tr() {
                            ['index', 'filename', 'type', 'groupId', 'artifactId', 'version', 'module', 'parent', 'signed', 'remote'].each {
                                th(it)
                            }
                        }

                    }
                    tbody() {
                        datas.eachWithIndex { lib, index ->
                            tr() {
                                td(index + 1)
                                ['filename', 'type', 'groupId', 'artifactId', 'version', 'module', 'parent', 'signed', 'remote'].each {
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
