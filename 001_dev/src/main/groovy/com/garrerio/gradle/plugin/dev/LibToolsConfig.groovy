/*
 * Holds the settings for a library-tools extension as nested, mutable objects with defaults,
 * filled in through DSL-style blocks. Each block method hands one nested settings object to a
 * Gradle Action, which edits it in place, so the outer object keeps the same section instances
 * throughout. toString renders the current values back in that same block layout.
 */
package com.garrerio.gradle.plugin.dev

import org.gradle.api.Action

class LibToolsConfig {
    @Override
    public String toString() {
        String str = """
            libToolsConfig {
                dir = '${dir}'
                defaultGroup = '${defaultGroup}'
                defaultVersion = '${defaultVersion}'
                exclude = ${exclude.collect{"'" + it + "'"}}
                repack {
                    include = ${repackExt.include.collect{"'" + it + "'"}}
                    suffix = '${repackExt.suffix}'
                }
                modules {
                    output = '${modulesExt.output}'
                    include = ${modulesExt.include.collect{"'" + it + "'"}}
                }
                dependencies {
                    output = '${dependenciesExt.output}'
                }
                diff {
                    dirs = ${diffExt.dirs.collect{"'" + it + "'"}}
                    exclude = ${diffExt.exclude.collect{"'" + it + "'"}}
                    ignoreDatetime = ${diffExt.ignoreDatetime}
                }
            }
        """

        // leading whitespace minus the first newline is the indentation to strip from every line
        int tabSize = (str.find("^\\s*")?.size() ?: 1) - 1
        // The literal opens with a newline plus twelve spaces, so tabSize is 12 and each line
        // loses twelve leading spaces; this last expression's value is what the method returns.
        str.replaceAll("\\n {${tabSize}}", "\n")
    }

    String dir = "./lib/"
    String defaultGroup = ""
    String defaultVersion = "0.0.1"
    List<String> exclude = ["secondev-*.jar", "_secondev-*.jar"]
    Repack repackExt = new Repack()
    Modules modulesExt = new Modules()
    Dependencies dependenciesExt = new Dependencies()
    Diff diffExt = new Diff()

    /**
     * The action edits modulesExt directly, so later reads, including toString, see its changes.
     */
    void modules(Action action) {
        action.execute(modulesExt)
    }

    void dependencies(Action action) {
        action.execute(dependenciesExt)
    }

    void repack(Action action) {
        action.execute(repackExt)
    }

    void diff(Action action) {
        action.execute(diffExt)
    }

    static class Repack {
        List<String> include = ["withParent", "withDependencies"]
        String suffix = "-repack"

    }

    static class Modules {
        String output = "./lib-modules/"
        List<String> include = ["unresolved"]
    }

    static class Dependencies {
        String output = "./dependencies.gradle"
    }

    static class Diff {
        List<String> dirs = ["./lib/", "./lib2/"]
        List<String> exclude = []
        boolean ignoreDatetime = true
    }
}
