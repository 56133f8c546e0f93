/*
 * Builds the documentation with mdBook in three steps that must run in order. First the project's
 * assets and the generated summary files are copied into the temporary directory's src folder.
 * Then the mdbook program for the current OS, a filled-in book.toml and the other bundled mdBook
 * files are unpacked from the plugin's own jar into that directory. Finally mdbook is run there to
 * write the book to the configured output folder.
 */
package com.garrerio.gradle.plugin.document.task

import com.garrerio.gradle.plugin.document.DocConfig
import com.garrerio.gradle.plugin.document.DocPlugin
import com.garrerio.gradle.plugin.document.util.PathUtil
import org.apache.tools.ant.filters.ReplaceTokens
import org.gradle.api.DefaultTask
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.file.FileCopyDetails
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.os.OperatingSystem

/**
 * 编译文档
 */
class DocBuildTask extends DefaultTask {

    /**
     * 文档配置
     */
    @Input
    DocConfig config

    /**
     * 执行任务
     **/
    @TaskAction
    void run() {
        // 设置是否预览
        Boolean preview = (project.findProperty("preview") != null ?
                project.findProperty("preview").toString().toBoolean() : config.preview)

        // A preview project property, when set, takes precedence over config.preview.
        println "project.extensions.preview,${project.findProperty("preview")},${preview} "

        // 导出资源文件
        project.copy {
            // With INCLUDE, a file that arrives twice at the same path is copied again, so the
            // later source overwrites the earlier one.
            setDuplicatesStrategy(DuplicatesStrategy.INCLUDE)

            // 复制资源文件
            from(config.root, {
                include("assets/**")
            })

            // 复制SUMMARY，并重命名文件
            from("${DocPlugin.TMP_DIR}/summary/", {
                includeEmptyDirs = false

                // 重命名文件
                eachFile({ FileCopyDetails f ->
                    File dir = project.file("${DocPlugin.TMP_DIR}/summary/")
                    // Each summary file's relative path is rewritten by PathUtil.convertPath
                    // before it lands under src.
                    f.path = PathUtil.convertPath(dir, new File(dir, f.path))
                })
            })

            into(project.file("${DocPlugin.TMP_DIR}/src/"))
        }

        // 根据当前操作系统，导出对应的mdbook可执行程序（通过zipTree方式直接从jar包中解压文件出来）
        project.copy {
            setDuplicatesStrategy(DuplicatesStrategy.INCLUDE)

            // 配置导出的目标
            from(project.zipTree(DocPlugin.protectionDomain.codeSource.location.path), {
                includeEmptyDirs = false
                // Anything that is neither Windows nor Linux falls back to the darwin binaries.
                String dir = "darwin"
                if(OperatingSystem.current().isWindows()) dir = "windows"
                else if(OperatingSystem.current().isLinux()) dir = "linux"

                // 根据当前操作系统来获取最合适的可执行文件
                include "mdBook/bin/${dir}/**"
                eachFile({
                    // Stripping the OS folder puts the executable at the temporary directory's
                    // root. For example, on Linux mdBook/bin/linux/mdbook becomes mdbook, which is
                    // why the build step runs ./mdbook.
                    it.path = it.path.replaceFirst("^mdBook/bin/${dir}/", "")
                })
            })

            // 配置导出的目标
            from(project.zipTree(DocPlugin.protectionDomain.codeSource.location.path), {
                includeEmptyDirs = false

                // 复制并处理mdbook配置文件
                include "mdBook/book.toml"
                eachFile({
                    it.path = it.path.replaceFirst("^mdBook/", "")
                })
                filter(ReplaceTokens, tokens: [
                        "title": config.title,
                        "author": config.author,
                        "description": config.description,
                        "footer": config.footer,
                        "exe": (OperatingSystem.current().isWindows() ? ".exe" : ""),
                        "noSectionLabel": (config.keepSerialNumber ? "true" : "false")
                ])
            })

            // 配置导出的目标
            from(project.zipTree(DocPlugin.protectionDomain.codeSource.location.path), {
                includeEmptyDirs = false
                // The binaries and book.toml are excluded so the unfiltered template does not
                // overwrite the processed copies.
                exclude "mdBook/bin/**"
                exclude "mdBook/book.toml"

                // 复制其他资源
                include "mdBook/**"
                eachFile({
                    it.path = it.path.replaceFirst("^mdBook/", "")
                })
            })

            // 配置导出的目标
            from(project.zipTree(DocPlugin.protectionDomain.codeSource.location.path), {
                includeEmptyDirs = false

                include "mdBook/resources/_footer.*"
                eachFile({
                    it.path = it.path.replaceFirst("^mdBook/", "")
                })
                filter(ReplaceTokens, tokens: [
                        "footer": config.footer
                ])
            })

            // 导出到整个mdBook目录到临时目录
            into(project.file(DocPlugin.TMP_DIR))
        }

        // 编译mdBook
        project.exec {
            // Running from the temporary directory lets ./mdbook find the unpacked binary and
            // book.toml. The -d path climbs three levels from there to reach the output folder.
            workingDir(project.file(DocPlugin.TMP_DIR))

            if (OperatingSystem.current().isWindows()) {
                // The -o flag is appended only when preview is true.
                commandLine('cmd', '/c', "./mdbook.exe build -d ../../../${config.output}/ ${preview?'-o':''}")
            } else {
                commandLine('bash', '-c', "./mdbook build -d ../../../${config.output}/ ${preview?'-o':''}")
            }
        }
    }

}
