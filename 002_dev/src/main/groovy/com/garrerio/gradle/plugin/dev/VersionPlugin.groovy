/*
 * Gives every project in the build a ReckonVersion as its version once this project is evaluated,
 * and adds a reckonVersion extension. It registers a task that prints that extension and two
 * ReleaseTask tasks that depend on build and set release flags.
 */
package com.garrerio.gradle.plugin.dev

import com.garrerio.gradle.plugin.dev.task.ReleaseTask
import com.garrerio.gradle.plugin.dev.version.ReckonVersion

import org.gradle.api.Plugin
import org.gradle.api.Project

class VersionPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        ReckonVersionConfig config = project.extensions.create("reckonVersion", ReckonVersionConfig)

        // Deferred until this project's script has run, so it overrides any version that script
        // set.
        project.afterEvaluate {
            // 为项目所有模块通过version插件设置自己的版本号（对于子模块中独立apply该插件的需要)
            project.allprojects {
                it.setVersion(new ReckonVersion(it))
            }
        }

        project.tasks.register("versionConfigs") {
            it.description = "查看version配置"
            it.group = "configs"
            doLast {
                logger.quiet('-------------------------------- configs --------------------------------')
                // Quiet level prints at Gradle's default log level.
                logger.quiet(config.toString())
                logger.quiet('-------------------------------------------------------------------------')
            }
        }

        project.tasks.register("release", ReleaseTask) {
            it.description = "发布新版本并创建Git标签"
            it.group = "release"
            it.dependsOn('build')

            // Registration is lazy, so the flag is set only once the task is configured, such as
            // when it is requested.
            project.ext.version_release = "true"
        }

        project.tasks.register("releaseGUI", ReleaseTask) {
            it.description = "发布新版本并创建Git标签，弹出GUI确认界面"
            it.group = "release"
            it.dependsOn('build')

            project.ext.version_release = "true"
            // Unlike release, this task also sets version_gui.
            project.ext.version_gui = "true"
        }
    }
}
