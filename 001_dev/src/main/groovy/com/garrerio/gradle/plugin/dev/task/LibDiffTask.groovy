/*
 * Compares the jar files found in several configured directories and writes an HTML report of
 * their differences. run resolves the directories and strips their shared parent so each one gets
 * a short relative label. It then reads every non-excluded jar into a map keyed first by module
 * and then by that label. Each module is compared with its entry in the first directory on
 * filename, type, MD5 and optionally modification time, and the differing fields are stored on the
 * module's map. report renders that map as two tables, and open launches the saved file.
 */
package com.garrerio.gradle.plugin.dev.task

import cn.hutool.core.date.DateUtil
import cn.hutool.core.text.AntPathMatcher
import cn.hutool.crypto.SecureUtil

import com.garrerio.gradle.plugin.dev.LibToolsConfig
import com.garrerio.gradle.plugin.dev.utils.JarUtils

import groovy.xml.MarkupBuilder

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.os.OperatingSystem

class LibDiffTask extends DefaultTask {

    @Input
    LibToolsConfig config

    @TaskAction
    void run() {
        List dirs = []

        // Entries starting with '.' are resolved against the project directory; all others are
        // used as given.
        List dirFiles = config.diffExt.dirs.collect { it.startsWith('.') ? project.file(it) : new File(it) }

        if (dirFiles.size() > 0) {
            // walk up from the first dir's parent until it contains every dir, compared by whole
            // path names
            File longestCommonParent = dirFiles.inject(dirFiles[0].parentFile) { commonParent, file ->
                while (!file.parentFile.canonicalFile.toPath().startsWith(commonParent.canonicalFile.toPath())) {
                    commonParent = commonParent.parentFile
                }
                return commonParent
            }
            dirs = dirFiles.collect {
                // The label is the canonical path minus the common parent, e.g. /a/lib. These
                // labels key the per-directory data and name the report columns.
                [
                     relative: "${it.canonicalPath - longestCommonParent.canonicalPath}",
                     file    : it,
                     libs    : []
                ]
            }
        }
        // 读取lib文件
        Map datasMap = [:]
        AntPathMatcher matcher = new AntPathMatcher()
        dirs.each { dirInfo ->
            List jars = dirInfo.file.listFiles().findAll {
                // Exclude patterns are Ant-style and matched against the bare file name; the first
                // matching pattern drops the file and logs it.
                for (String pattern in config.exclude) {
                    if (matcher.match(pattern, it.name)) {
                        logger.quiet "exclude '$it.name' by '$pattern'"
                        return false
                    }
                }
                return true
            }.findAll { it.file && it.name.toLowerCase().endsWith(".jar") }
            List libs = JarUtils.getLibs(jars, config.defaultGroup, config.defaultVersion)
            dirInfo.libs = libs
            libs.each { lib ->
                if (!datasMap[lib.module]) {
                    datasMap[lib.module] = [:]
                }
                // A second jar that maps to the same module in one directory overwrites the first
                // entry. The MD5 of the whole file and the time formatted to whole seconds are the
                // values compared later.
                datasMap[lib.module][dirInfo.relative.toString()] = [
                        filename    : lib.filename,
                        module      : lib.module,
                        type        : lib.type,
                        md5         : SecureUtil.md5(lib.file),
                        lastModified: DateUtil.formatDateTime(new Date(lib.file.lastModified())),
                        diffFields  : []
                ]
            }
        }

        def keys = datasMap.keySet().asList()
        // Sorting keeps both report tables in module-name order.
        keys.sort()
        // 比较差异
        keys.each {
            key ->
                List diffFields = []
                // The first configured directory is the baseline, and every other directory is
                // compared against it.
                def base = datasMap[key][dirs[0].relative.toString()]
                List fields = ['filename', 'type', 'md5']
                // With ignoreDatetime set, modification time is still shown in the report but
                // never highlighted.
                if (!config.diffExt.ignoreDatetime) {
                    fields.add('lastModified')
                }
                fields.each {
                    field ->
                        if (base) {
                            for (int i = 1; i < dirs.size(); i++) {
                                def data = datasMap[key][dirs[i].relative.toString()]
                                // A module missing from another directory counts as a difference
                                // in every compared field. One mismatch in any directory is enough
                                // to flag a field, hence the break.
                                if (!data || base[field] != data[field]) {
                                    diffFields.add(field)
                                    break
                                }
                            }
                        } else {
                            // If the baseline directory lacks the module, every compared field is
                            // flagged.
                            diffFields.add(field)
                        }
                }
                // The list is stored under the key diffFields inside the module's map, next to the
                // per-directory entries, and report reads it from there.
                datasMap[key].diffFields = diffFields
                return diffFields
        }

        // The report is overwritten on each run.
        File file = project.file("build/reports/lib-diff.html")
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        file.write(report(datasMap, keys, dirs.collect { it.relative }))
        open(file.absolutePath)
    }

    void open(String path) {
        // On Windows the path goes to cmd's start command; elsewhere it is passed as $1 to open
        // (macOS) or xdg-open through bash. A viewer that fails does not fail the task.
        project.exec {
            if (OperatingSystem.current().isWindows()) {
                commandLine 'cmd', '/c', 'start', '""', path
            } else {
                commandLine 'bash', '-c', (OperatingSystem.current().isMacOsX() ? 'open' : 'xdg-open') + ' "$1"', 'bash', path
            }
            setIgnoreExitValue(true)
        }
    }

    String report(def datas, def keys, def dirnames) {
        println "dirnames=${dirnames}"
        def writer = new StringWriter()
        def report = new MarkupBuilder(writer)
        report.html {
            head {
                meta('http-equiv': "content-type", content: "text/html;charset=utf-8")
                title "lib-diff"
                style "table { width: 100%; border-collapse: collapse} td,th { border: 1px solid; } .highlight { background-color: #ff0}"
            }
            body {
                // The first table lists only modules with at least one flagged field, and the
                // heading shows how many there are.
                h2 "差异文件(${keys.findAll { datas[it].diffFields.size() > 0 }.size()})"
                table {
                    thead {
                        tr {
                            th(rowspan: 2, 'module')
                            // Each directory gets one header cell spanning its four field columns.
                            dirnames.each { th(colspan: 4, it.toString()) }
                        }
                        tr {
                            dirnames.each { ['filename', 'type', 'md5', 'lastModified'].each { th it } }
                        }
                    }
                    tbody {
                        (keys.findAll { datas[it].diffFields.size() > 0 }).each {
                            module ->
                                tr {
                                    td module
                                    dirnames.each { path ->
                                        ['filename', 'type', 'md5', 'lastModified'].each {
                                            // A cell is highlighted when its field is flagged for
                                            // the module. The safe navigation leaves the cell
                                            // empty when that directory has no such module.
                                            field ->
                                                td('class': "${datas[module].diffFields.contains(field) ? 'highlight' : ''}", datas[module][path]?[field])
                                        }
                                    }
                                }
                        }
                    }
                }
                // The second table repeats the layout for every module and also highlights the
                // module name when anything differs.
                h2 "全部(${keys.size()})"
                table {
                    thead {
                        tr {
                            th(rowspan: 2, 'module')
                            dirnames.each { th(colspan: 4, it.toString()) }
                        }
                        tr {
                            dirnames.each { ['filename', 'type', 'md5', 'lastModified'].each { th it } }
                        }
                    }
                    tbody {
                        keys.each { module ->
                            tr {
                                td('class': "${datas[module].diffFields.size() > 0 ? 'highlight' : ''}", module)
                                dirnames.each { path ->
                                    ['filename', 'type', 'md5', 'lastModified'].each {
                                        field ->
                                            td('class': "${datas[module].diffFields.contains(field) ? 'highlight' : ''}", datas[module][path]?[field])
                                    }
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
