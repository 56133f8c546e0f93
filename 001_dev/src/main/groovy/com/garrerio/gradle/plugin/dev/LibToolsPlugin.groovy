/*
 * Gradle plugin that creates a `libToolsConfig` extension and registers six tasks in the `lib`
 * group. One task prints the configuration, and five typed tasks each get the extension as their
 * `config`. The tasks are registered lazily, so their closures run only when Gradle realizes each
 * task, which lets them capture the extension created first.
 */
package com.garrerio.gradle.plugin.dev

import com.garrerio.gradle.plugin.dev.task.LibCleanModulesTask
import com.garrerio.gradle.plugin.dev.task.LibCreateDependenciesTask
import com.garrerio.gradle.plugin.dev.task.LibCreateModulesTask
import com.garrerio.gradle.plugin.dev.task.LibDiffTask
import com.garrerio.gradle.plugin.dev.task.LibListTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class LibToolsPlugin implements Plugin<Project> {

    /**
     * Group name applied to every task registered in `apply`.
     */
    String group = "lib"

    @Override
    void apply(Project project) {

        // The extension is created before any task is registered so that each configuration
        // closure can capture this one instance.
        LibToolsConfig config = project.extensions.create("libToolsConfig", LibToolsConfig)

        project.tasks.register("libConfigs") {

            it.group = group
            it.description = "查看当前配置"
            // `toString()` is read when the task runs, not at registration, so it shows the values
            // set in the build script.
            doLast {
                logger.quiet("-------------------------------- configs --------------------------------")
                logger.quiet(config.toString())
                logger.quiet("-------------------------------------------------------------------------")
            }
        }

        project.tasks.register("libList", LibListTask) {

            it.description = "列出 jar 信息"
            it.group = group
            // The four typed tasks below repeat this wiring with the same group and the same
            // extension object.
            it.config = config
        }

        project.tasks.register("libCreateModules", LibCreateModulesTask) {

            it.description = "分析 jar 文件，将服务器不存的生成模块"
            it.group = group
            it.config = config
        }

        project.tasks.register("libCleanModules", LibCleanModulesTask) {

            it.description = "清空生成的模块目录"
            it.group = group
            it.config = config
        }

        project.tasks.register("libCreateDependencies", LibCreateDependenciesTask) {

            it.description = "扫描所有 jar 生成 dependencies.gradle"
            it.group = group
            it.config = config
        }

        project.tasks.register("libDiff", LibDiffTask) {

            it.description = "对比两个 lib 目录中 jar 文件"
            it.group = group
            it.config = config
        }

    }
}
