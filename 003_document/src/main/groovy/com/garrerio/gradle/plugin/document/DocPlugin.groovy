/*
 * Defines a Gradle plugin that adds a `doc` extension backed by one DocConfig instance and
 * registers five lazily configured tasks in the `document` group. Four of the tasks receive that
 * same config object, so they read whatever the build script sets in its `doc { }` block.
 * `docBuild` depends on `docSummary`, so the outline task always runs first.
 */
package com.garrerio.gradle.plugin.document

import com.garrerio.gradle.plugin.document.task.DocBuildTask
import com.garrerio.gradle.plugin.document.task.DocCleanTask
import com.garrerio.gradle.plugin.document.task.DocInitTask
import com.garrerio.gradle.plugin.document.task.DocSummaryTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class DocPlugin implements Plugin<Project> {

    static final String TMP_DIR = "build/tmp/_document"

    /**
     * Every task gets this group, so they are listed together under `document` in `gradle tasks`.
     */
    final String group = 'document'

    @Override
    void apply(Project project) {

        DocConfig config = project.extensions.create('doc', DocConfig.class)

        project.tasks.register('docConfigs', {
            it.group = group
            it.description = '查看当前配置'
            // The printing sits in doLast, so it shows the config values after the build script
            // has run, not the values present when the task was registered.
            doLast {
                println '-------------------------------- configs --------------------------------'
                println 'doc {'
                println "    title = '${config.title}'"
                println "    description = '${config.description}'"
                println "    author = '${config.author}'"
                println "    footer = '${config.footer}'"
                println "    root = '${config.root}'"
                println "    output = '${config.output}'"
                println "    keepSerialNumber = ${config.keepSerialNumber}"
                println "    preview = ${config.preview}"
                println '}'
                println '-------------------------------------------------------------------------'
            }
        })

        project.tasks.register('docInit', DocInitTask.class, {
            // The description's GString reads config.root when this closure runs, which is when
            // the task is realized.
            it.description = "初始化文档模板目录，输出到'${config.root}'。可修改'doc.root'进行调整"
            it.group = group
            it.config = config
        })

        project.tasks.register('docClean', DocCleanTask.class, {
            it.description = "清空构建临时目录"
            it.group = group
            it.config = config
        })

        project.tasks.register('docSummary', DocSummaryTask.class, {
            it.description = "生成文档大纲"
            it.group = group
            it.config = config
        })

        project.tasks.register('docBuild', DocBuildTask.class, {
            it.description = "构建文档 html，输出到'${config.output}'。可修改'doc.output'进行调整"
            it.group = group
            it.config = config
            // Gradle runs docSummary before docBuild in the same invocation.
            it.dependsOn 'docSummary'
        })

    }
}
