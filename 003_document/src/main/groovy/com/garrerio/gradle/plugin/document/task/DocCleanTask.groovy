/*
 * Gradle task that empties the build's temporary document folder, DocPlugin.TMP_DIR.
 */
package com.garrerio.gradle.plugin.document.task

import com.garrerio.gradle.plugin.document.DocConfig
import com.garrerio.gradle.plugin.document.DocPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class DocCleanTask extends DefaultTask {

    @Input
    DocConfig config

    @TaskAction
    void run() {
        // The path is resolved against the project folder, and the folder itself is removed.
        project.delete(DocPlugin.TMP_DIR)
        // canonicalPath does not need the folder to exist, so it still resolves after the delete.
        logger.quiet("目录[${project.file(DocPlugin.TMP_DIR).canonicalPath}]已清空")
    }
}
