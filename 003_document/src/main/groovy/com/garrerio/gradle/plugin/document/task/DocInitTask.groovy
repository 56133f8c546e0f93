/*
 * Gradle task that lays the starting document folder, packed in the plugin's own jar under docs/,
 * into config.root. A folder that already exists is left as it is.
 */
package com.garrerio.gradle.plugin.document.task

import com.garrerio.gradle.plugin.document.DocConfig
import com.garrerio.gradle.plugin.document.DocPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class DocInitTask extends DefaultTask {

    @Input
    DocConfig config

    @TaskAction
    void run() {
        File root = project.file(config.root)
        if (root.exists()) {
            logger.quiet("目录[${root.canonicalPath}]已存在，跳过初始化")
            return
        }
        // 根据插件包内的模板生成目录
        project.copy {
            from(project.zipTree(DocPlugin.protectionDomain.codeSource.location.path), {
                includeEmptyDirs = false
                include "docs/**"
                eachFile({
                    it.path = it.path.replaceFirst("^docs/", "")
                })
            })
            into(root)
        }
        logger.quiet("文档模板已生成到 ${root.canonicalPath}")
    }
}
