/*
 * Pairs a branch with its stage and release stage, and prints all three as JSON text.
 */
package com.garrerio.gradle.plugin.dev.config

import cn.hutool.json.JSONUtil

class BranchStage {
    String branch
    String stage
    String releaseStage

    BranchStage(String branch, String stage, String releaseStage){
        this.branch = branch
        this.stage = stage
        this.releaseStage = releaseStage
    }

    @Override
    String toString() {
        // Hutool builds the JSON from the object's properties.
        return JSONUtil.parse(this).toString()
    }
}
