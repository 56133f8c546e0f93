/*
 * Gradle task that builds the book's SUMMARY.md from the markdown files under config.root and then
 * prints the staged files as a tree with their HTML links. summary() copies the .md files into a
 * staging folder, moving files and folders whose names start with "_" under "_/". It then writes
 * one indented bullet per sorted entry. run() must call summary() first, because loop() walks that
 * staging folder.
 */
package com.garrerio.gradle.plugin.document.task

import cn.hutool.core.io.FileUtil
import cn.hutool.core.util.StrUtil

import com.garrerio.gradle.plugin.document.DocConfig
import com.garrerio.gradle.plugin.document.DocPlugin
import com.garrerio.gradle.plugin.document.util.PathUtil

import java.util.regex.Pattern

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class DocSummaryTask extends DefaultTask {

    @Input
    DocConfig config

    @TaskAction
    void run() {
        summary()

        println "-------------------------------- summary --------------------------------"
        loop("", project.file("${DocPlugin.TMP_DIR}/summary/").listFiles() as List)
        println "-------------------------------------------------------------------------"
    }

    void loop(String parentPrefix, List<File> files) {
        files = PathUtil.sort(files)

        files.eachWithIndex { file, i ->
            String prefix = "${parentPrefix}   ${i == files.size() - 1 ? "`" : "|"}"
            String subPrefix = "${parentPrefix}   ${i == files.size() - 1 ? " " : "|"}"
            String link = PathUtil.convertLink(project.file("${DocPlugin.TMP_DIR}/summary/"), file)
            if (link) {
                // README.md must become index.html before the general .md rewrite, which would
                // otherwise turn it into README.html.
                if (link.endsWith("README.md")) {
                    link = link.replace("README.md", "index.html")
                }
                if (link.endsWith(".md")) {
                    link = link.replace(".md", ".html")
                }
                println("${prefix}-- ${file.name}  =>  ${link}")
            }

            if (file.isDirectory() && file.listFiles().size() > 0) {
                loop(subPrefix, file.listFiles() as List)
            }
        }
    }

    private summary() {
        File summary = project.file("${DocPlugin.TMP_DIR}/src/SUMMARY.md")
        // Overwrites any earlier SUMMARY.md, so each run starts from the header and every later
        // line is appended.
        FileUtil.writeUtf8String("# Summary\n", summary)
        String summaryTmp = "${DocPlugin.TMP_DIR}/summary/"

        project.copy {
            // This top-level exclude applies to both from specs below.
            exclude("assets/**")

            from(config.root) {
                includeEmptyDirs = false
                include("**/*.md")
                exclude("**/_**/")
                exclude("**/_*.md")
            }

            // files and folders starting with "_" are gathered under "_/", with all that lies below
            // such a folder
            from(config.root) {
                includeEmptyDirs = false
                include("**/_**/**/*.md")
                include("**/_*.md")
                eachFile {
                    it.path = "_/${it.path}"
                }
            }

            into(project.file(summaryTmp))
        }

        // The home entry is added only when the staged root has a README.md.
        if (new File(project.file(summaryTmp), "README.md").exists()) {
            summary.withWriterAppend { w ->
                w.write("* [首页](${PathUtil.encodeName("README.md", true)})\n")
            }
        }

        List tree = new ArrayList()
        File tmpBookDir = project.file(summaryTmp)
        tmpBookDir.eachFileRecurse {
            tree << it
        }
        tree = PathUtil.sort(tree)

        tree.each {
            // Leaves the path relative to the staging folder, starting with a separator.
            String path = it.path.replaceFirst(Pattern.quote(tmpBookDir.canonicalPath), "")

            // Every README is skipped as a bullet, and directories are still listed.
            if (!it.name.toLowerCase().endsWith("readme.md")) {
                String relative = PathUtil.convertLink(tmpBookDir, it)
                if (!relative) {
                    // Returning from the closure skips only this entry.
                    return
                }

                // For example, "/a.md" has one separator and gets level 0, while "/guide/intro.md"
                // has two and gets level 1.
                int level = StrUtil.count(path, File.separator)
                if (level > 0) {
                    level--
                }
                String name = PathUtil.convertName(it.name, it.isFile(), config.keepSerialNumber)
                String line = String.format("%s* [%s](%s)\n", StrUtil.repeat("  ", level), name, relative)
                summary.withWriterAppend { w ->
                    w.write(line)
                }
            }
        }
    }
}
