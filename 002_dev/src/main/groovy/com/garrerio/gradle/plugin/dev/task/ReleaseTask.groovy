/*
 * Gradle task that reads release options from project properties and runs the version object's
 * pre-release check. It then either opens a dialog or releases directly. A failed check propagates
 * unchanged, while any other exception is logged and replaced by a generic error.
 */
package com.garrerio.gradle.plugin.dev.task

import com.garrerio.gradle.plugin.dev.exception.ReleaseCheckException
import com.garrerio.gradle.plugin.dev.version.ReckonVersion
import com.garrerio.gradle.plugin.dev.view.ReleaseDialog
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class ReleaseTask extends DefaultTask {
    // TaskAction是gradle task的执行入口注解
    @TaskAction
    void run(){
        try {
            // 从project中获取参数
            boolean isGUI = "true".equalsIgnoreCase(project.findProperty("version.gui")?.toString() ?: project.findProperty("version_gui")?.toString())
            String version = project.findProperty("version.version")?.toString() ?: project.findProperty("version_version")?.toString()
            // 获取当前配置
            ReckonVersion reckonVersion = project.version

            // 发布前检查
            reckonVersion.preReleaseCheck()

            // 是否显示UI
            if(isGUI){
                new ReleaseDialog(this).show()
                return
            }

            // 发布新版本
            project.logger.info("release version: ${version? version : reckonVersion}")
            // A missing or empty version falls back to the no-argument release.
            if(version){
                reckonVersion.release(version)
            }else {
                reckonVersion.release()
            }

        } catch (ReleaseCheckException e){
            throw e
        } catch (Exception e){
            logger.info("ReleaseTask err", e)
            throw new Exception("不支持当前操作")
        }
    }
}
