/*
 * Holds default branch-to-stage rules and merge-target branches for version calculation, and
 * renders them back as a Groovy DSL block. The constructor fills both lists, and toString reads
 * each entry's branch, stage and releaseStage, then strips the shared indentation.
 */
package com.garrerio.gradle.plugin.dev

import com.garrerio.gradle.plugin.dev.config.BranchStageList

class ReckonVersionConfig {

    // A list of branches to use when calculating versions.
    BranchStageList branches
    List<String> branchesReleaseMergeInto

    ReckonVersionConfig () {
        // The catch-all "**" pattern is added after the specific branch patterns.
        this.branches = BranchStageList.create()
                                .branch(["main","master"],"rc")
                                .branch("test","beta","beta")
                                .branch("release/**","rc")
                                .branch("hotfix/**","rc")
                                .branch("**", "alpha", "alpha")
        this.branchesReleaseMergeInto = [
                        "main",
                        "master",
                        "test",
                        "develop/**"
                ]
    }

    @Override
    String toString() {
        String str = """
            reckonVersion {
                branches = BranchStageList.create()${branches.collect{ ".branch('${it.branch}', '${it.stage}', '${it.releaseStage}')"}.join('\n')}
                            
                branchesReleaseMergeInto = [${branchesReleaseMergeInto.collect{ "'$it'"}.join(',')}]
            }
        """
        // Removes the indentation of the text block.
        int spaces = (str.find(/^\s*/)?.size() ?: 1)  - 1
        // The result of this last expression is the method's return value.
        str.replaceAll("\\n {${spaces}}", '\n')
    }
}
